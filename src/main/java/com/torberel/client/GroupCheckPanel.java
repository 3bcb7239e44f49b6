/*
 * Shows one check box per group of the project and keeps the boxes in step with the photo
 * currently shown. rebuild makes the boxes from groupList and fills a name-to-group map and a
 * name-to-box map; refreshSelection ticks each box whose group contains the photo. Ticking or
 * unticking a box then adds the photo to that group or removes it, but only while the updating
 * flag is set. refreshSelection clears that flag during its own setSelected calls. Call
 * setGroupList before setPhoto so that every group name already has a box.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import layout.TableLayout;

public class GroupCheckPanel extends JPanel implements ItemListener 
{
    private ImageProject groupList = null;
    private ImageItem photo = null;
    /**
     * Group name to ImageGroup, filled by rebuild and looked up by itemStateChanged through the
     * box's text; groups that share a name collapse to the last one put.
     */
    public Map itemMap = null;
    /**
     * Set to true only at the end of refreshSelection; while it is false, item events from the
     * boxes change no group.
     */
    public boolean updating = false;
    /**
     * Group name to its JCheckBox, used by refreshSelection to find the box for each group.
     */
    public Map checkBoxMap = null;
    public JCheckBox lastCheckBox = null;
    private JPanel listPanel = null;
    private CropMaskPanel owner = null;
	private TableLayout layout = null;
    
    public GroupCheckPanel( CropMaskPanel owner ) 
    {
        super( new GridBagLayout() );
        this.owner = owner;
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;  
        gbc.gridy = 0;
        gbc.weightx = .0;
        gbc.weighty = .0;
        gbc.fill = GridBagConstraints.BOTH;
        
        gbc.gridy++;  
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        
        double b = TableLayout.FILL;
        
        // Columns are a 10-pixel margin, a filling column for the boxes and another margin; the
        // single 10-pixel row is a top margin that rebuild keeps.
        double[][] listcellArea = { {10, b, 10}, {10} };
        layout = new TableLayout( listcellArea );
        listPanel = new JPanel( layout );
        add( new JScrollPane( listPanel ), gbc );
    }
    public void setGroupList( ImageProject groupList )
    {
        this.groupList = groupList;
        rebuild();
    }
    public void rebuild()
    {
        itemMap = new HashMap();
        checkBoxMap = new HashMap();
        
        // Removes the boxes and every row after row 0, so a repeated rebuild starts again from the
        // bare top margin.
        listPanel.removeAll();
        while( layout.getNumRow() > 1 ) layout.deleteRow( 1 );
        if( groupList == null ) return;
        
        Object[] groupArray = groupList.getGroups();
        
        // Rows start at 1, below the margin; three groups give 22-pixel rows 1, 2 and 3 with the
        // boxes placed at cells 1,1 then 1,2 then 1,3.
        int row = 1;
        for( int i=0; i<groupArray.length; i++ )
        {
            itemMap.put( ( (ImageGroup)groupArray[ i ] ).getName(), groupArray[ i ] );
            lastCheckBox = new JCheckBox( ( (ImageGroup)groupArray[ i ] ).getName() );
            lastCheckBox.setBackground( Color.white );
            lastCheckBox.addItemListener( this );
            checkBoxMap.put( ( (ImageGroup)groupArray[ i ] ).getName(), lastCheckBox );
          
            ComponentUtils.setFocusable( lastCheckBox, false );
            layout.insertRow( row, 22 );
            listPanel.add( lastCheckBox, "1," + String.valueOf( row ) );
            
            row++;
        }
        listPanel.validate();
        repaint();
    }
    
    public void itemStateChanged( ItemEvent ev )
    {   
        // Ignores events while refreshSelection is setting boxes and while no photo is set, so
        // only user clicks change group membership.
        if( updating && photo != null )
        {
            if( ev.getStateChange() == ItemEvent.SELECTED )
                ( (ImageGroup)itemMap.get( ( (JCheckBox)ev.getItem() ).getText() ) ).addImage( photo );
            else
            {
                ImageGroup grp = (ImageGroup)itemMap.get( ( (JCheckBox)ev.getItem() ).getText() );
                ImageItem nextShow = null;
                // removing the photo from the selected group moves on to a neighbouring photo
                if( !com.torberel.utils.AppSettings.isTrialLocked() && grp.equals( ImageMain.instance.getLightTable().getSelectedGroup() ) )
                {
                    ArrayList photoList = owner.getPhotoList();
                    if( photoList != null )
                    {
                        // Takes the photo after the current one, else the one before; with list A,
                        // B, C and C shown, 2 + 1 is not below 3, so B is picked. A photo absent
                        // from the list gives index -1, so the first entry is picked.
                        int photoIndex = photoList.indexOf( photo );
                        if( photoIndex + 1 < photoList.size() )
                        {
                            nextShow = (ImageItem)photoList.get( photoIndex + 1 );
                        }
                        else if( photoIndex - 1 >= 0 )
                        {
                            nextShow = (ImageItem)photoList.get( photoIndex - 1 );
                        }
                    }                    
                }
                // The neighbour is chosen before the photo leaves the group; in a one-photo list
                // both index tests fail, nextShow stays null and no other photo is shown.
                grp.removeImage( photo );
                if( nextShow != null )
                {
                    owner.showImage( nextShow );
                }
            }
        }
    }
    
    public void setPhoto( ImageItem photo )
    {
        this.photo = photo;
        
        refreshSelection();
    }
    
    public void refreshSelection()
    {   
        if( groupList == null || photo == null )
        {
            return;
        }
        
        Object[] groupArray = groupList.getGroups();
        JCheckBox chkBox = null;
        String name;
        // Cleared so that the setSelected calls below, which fire item events when a box's state
        // changes, do not add or remove the photo.
        updating = false;
        for( int i=0; i<groupArray.length; i++ )
        {
            name = ( (ImageGroup)groupArray[ i ] ).getName();
            // Expects a box for every current group, so the group list must not have gained groups
            // since the last rebuild.
            chkBox = (JCheckBox)checkBoxMap.get( name );
            if( ( (ImageGroup)groupArray[ i ] ).containsImage( photo ) )
            {   
                chkBox.setSelected( true );
            }
            else
            {
                chkBox.setSelected( false );
            }
            
            // A locked photo leaves every box disabled, so its memberships can be seen but not
            // changed.
            chkBox.setEnabled( !photo.isLocked() );
        }
        updating = true;
    }
}
