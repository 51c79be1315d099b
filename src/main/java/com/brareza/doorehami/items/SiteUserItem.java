/*
 * Mutable holder for a user profile, filled through setters and read through getters, with no
 * logic of its own.
 */
package com.brareza.doorehami.items;

/**
 * The signed-in user's profile. gender "1" is male, "2" female.
 */
public class SiteUserItem {
    /**
     * Gender is kept as its text code rather than a boolean or enum, so callers map it themselves.
     * Any other value, or null, is stored unchanged. Every field is null until its setter runs.
     */
    private String email, gender, mobile, nickname, username, id, url, regdate, avatar, about;

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public void setId(String id) { this.id = id; }
    public void setUrl(String url) { this.url = url; }
    public void setRegdate(String regdate) { this.regdate = regdate; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public void setAbout(String about) { this.about = about; }
}
