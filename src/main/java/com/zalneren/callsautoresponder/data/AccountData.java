package com.zalneren.callsautoresponder.data;

/**
 * A contacts account (type and name) that groups belong to.
 */
public class AccountData {

    private String _type;
    private String _name;

    public AccountData(String type, String name) {
        _type = type;
        _name = name;
    }

    public String getType() {
        return _type;
    }

    public String getName() {
        return _name;
    }

    /**
     * Only the name, without the type, so two accounts with the same name print alike.
     */
    @Override
    public String toString() {
        return _name;
    }
}
