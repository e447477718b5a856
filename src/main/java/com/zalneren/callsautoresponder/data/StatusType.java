/*
 * Holds a status id and its name with no setters; toString returns only the name, so anything
 * printing it shows the name.
 */
package com.zalneren.callsautoresponder.data;

public class StatusType {

    private int _id;
    private String _name;

    public StatusType(int id, String name) {
        _id = id;
        _name = name;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
