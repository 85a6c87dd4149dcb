/*
 * Plain holder for one user row, an int id and a nickname, filled by either constructor or the
 * setters and read and written by UserDao.
 */
package com.drariro.ds01.utils.dao;

/**
 * Entity mapped to table "USER".
 */
public class User {

    private int uid;
    private String nickName;

    public User() {
    }

    public User(int uid, String nickName) {
        this.uid = uid;
        this.nickName = nickName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

}
