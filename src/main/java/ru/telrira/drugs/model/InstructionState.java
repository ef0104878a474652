package ru.telrira.drugs.model;

/** Loading state of an instruction: 1 loading, 2 loaded, 3 failed. */
public class InstructionState {
    public String drug_str_id;
    public String instruction_key;
    public int state;
    public Instruction instruction;
    public String info;
}
