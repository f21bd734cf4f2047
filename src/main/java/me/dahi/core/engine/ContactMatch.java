package me.dahi.core.engine;

/**
 * One row of the contact match table: a contact name and the nickname the user says for it.
 */
public class ContactMatch {

    private int id;
    private String contactName;
    private String nickName;

    public ContactMatch() {
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
