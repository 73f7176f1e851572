/*
 * Value for one leaderboard row as parsed from the server's XML reply; every field is set once in
 * the constructor and only read afterwards, and currentUser flags the row that belongs to the
 * stored player.
 */
package com.alrario.model;

public class ScoreEntry {
    private String name;
    private String score;
    private String rank;
    private String facebookId;
    private boolean currentUser;
    
    public ScoreEntry(String name, String score, String rank, String facebookId, boolean currentUser){
        this.name=name;
        this.score=score;
        this.rank=rank;
        this.facebookId=facebookId;
        this.currentUser=currentUser;
    }
    
    public String getName(){
        return this.name;
    }
    
    public String getScore(){
        return this.score;
    }
    
    public String getRank(){
        return this.rank;
    }
    
    public boolean isCurrentUser(){
        return this.currentUser;
    }
    
}
