package ru.telrira.drugs.model;

/** The PDF of an instruction, read from its JSON, and its download state. */
public class PdfFile {
    public String key;
    public String md5;
    public long size;
    public String json;
    public int progress;
    public boolean isDownloading;
    public boolean isLocalFileExists;

    public PdfFile() {
    }

    public PdfFile(PdfFile pdfFile) {
        this.key = pdfFile.key;
        this.md5 = pdfFile.md5;
        this.size = pdfFile.size;
        this.json = pdfFile.json;
        this.progress = pdfFile.progress;
        this.isDownloading = pdfFile.isDownloading;
        this.isLocalFileExists = pdfFile.isLocalFileExists;
    }
}
