package ru.telrira.drugs.model;

public class PdfFile {
}
