/*
 * Holds a contact group's id, display index, name, type and its field list, and orders groups by
 * index. Field readers append directly to the live list that getFields returns.
 */
package com.norrozo.data;

import java.util.ArrayList;

public class Group implements Comparable <Group>{

    private long id;
    private int index;
    private String name = "";
    private String type = "";
    protected ArrayList<Field> fieldList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ArrayList<Field> getFields() {
        return fieldList;
    }

    public String getGroupName() {
        return name;
    }

    public void setGroupName(String groupName) {
        // Null is ignored here and in setGroupType, so name and type never become null.
        if(groupName != null)
            this.name = groupName;
    }

    public String getGroupType() {
        return type;
    }

    public void setGroupType(String groupType) {
        if(groupType != null)
            this.type = groupType;
    }

    //overriding the compareTo method
    @Override
    public int compareTo(Group group){
        // Ascending by index: index 2 against 5 gives -1, and equal indexes give 0.
        return ((this.index > group.getIndex()) ? 1 : (this.index < group.getIndex() ? -1 : 0));
    }
}
