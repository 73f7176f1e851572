package com.alrario.model;

/**
 * A score that could not be submitted, kept as JSON in the preferences until it is sent again.
 * save is the save flag it was submitted with.
 */
public class CachedScore {
    /**
     * Gson maps these fields by name, so renaming one changes the JSON keys stored in the
     * preferences.
     */
    private String discipline;
    private String score;
    private boolean save;

    public CachedScore(String discipline, String score, boolean save){
        this.discipline=discipline;
        this.score=score;
        this.save=save;
    }

    public String getDiscipline(){
        return this.discipline;
    }

    public String getScore(){
        return this.score;
    }

    public void setScore(String score){
        this.score=score;
    }

    public boolean isSave(){
        return this.save;
    }
}
