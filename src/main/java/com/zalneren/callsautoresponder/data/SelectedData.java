package com.zalneren.callsautoresponder.data;

/**
 * Shared selection state for list rows: the id, the selected and checked flags, and whether the
 * group name is shown.
 */
public class SelectedData
{
    protected long _id;
    protected boolean _selected;
    protected boolean _checked;
    protected boolean _showGroupName;
    
    public SelectedData()
    {
        
    }
    /**
     * @return the id
     */
    public long getId()
    {
        return _id;
    }
    /**
     * @param id the id to set
     */
    public void setId(int id)
    {
        this._id = id;
    }
    /**
     * @return the selected
     */
    public boolean isSelected()
    {
        return _selected;
    }
    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected)
    {
        this._selected = selected;
    }
    
    /**
     * @return the checked
     */
    public boolean isChecked()
    {
        return _checked;
    }
    /**
     * @param check the checked to set
     */
    public void setChecked(boolean check)
    {
        this._checked = check;
    }
    /**
     * @return the _showGroupName
     */
    public boolean getShowGroupName()
    {
        return _showGroupName;
    }
    /**
     * @param group the _showGroupName to set
     */
    public void setShowGroupName(boolean group)
    {
        this._showGroupName = group;
    }
}
