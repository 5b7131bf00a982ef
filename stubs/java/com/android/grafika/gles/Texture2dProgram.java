package com.android.grafika.gles;

/**
 * Stand-in for Grafika's texture shader program (a renderer, not rebuilt).
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_2D
    }

    private final ProgramType programType;

    public Texture2dProgram(ProgramType programType) {
        this.programType = programType;
    }
}
