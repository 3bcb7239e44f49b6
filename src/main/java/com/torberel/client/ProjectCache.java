/*
 * Shares one ImageProject per project directory among callers by reference counting. openProject
 * loads a project on the first request and hands out the same instance afterwards. closeProject
 * releases one reference; on the last one it waits for any save to finish, stops the import queue
 * and drops the entry. findProjectById scans project folders for a matching project-id and opens
 * the match through openProject, so that open is counted too.
 */
package com.torberel.client;

import com.torberel.utils.XmlUtils;

import java.awt.Frame;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JProgressBar;

import org.w3c.dom.Document;

public class ProjectCache
{
    /**
     * The shared instance is built on the first call to getInstance, and JVM class initialization
     * guarantees it is built once even under concurrent calls.
     */
    private static class SingletonHolder
    {
        private static final ProjectCache instance = new ProjectCache();

        static ProjectCache getInstance()
        {
            return instance;
        }
    }

    public static ProjectCache getInstance()
    {
        return SingletonHolder.getInstance();
    }

    /**
     * Counts the opens of one project, starting at 1 because it is created on the first successful
     * open.
     */
    private static class ProjectReferenceCounter
    {
        private ImageProject project = null;
        private int refCount = 0;
        // Constructor
        public ProjectReferenceCounter( ImageProject project)
        {
            this.project = project;
            refCount = 1;
        }
        // Getter
        public ImageProject getProject()
        {
            return project;
        }
        // Increments the reference count
        public void increment()
        {
            refCount++;
        }
        // Decrements the reference count
        public void decrement()
        {
            refCount--;
        }
        // Getter
        public boolean isInUse()
        {
            if( refCount != 0)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Keys are project directory Files, compared by File.equals, and values are
     * ProjectReferenceCounter entries.
     */
    private Map    projects = null;

    public ProjectCache()
    {
        projects = new HashMap();
    }

    /**
     * Returns null instead of throwing when the element cannot be read, so callers treat that as
     * no ID.
     */
    private String readProjectAttribute( Document projDoc, String attrName)
    {
        String s = null;
        try
        {
            s = XmlUtils.getRootElementText( projDoc, attrName);
        }
        catch( Exception ex)
        {
            System.err.println( " THERE WAS AN ERROR OPENING " +
                "THE ATTRS OF THE PROJECT IN IMAGEPROJECT.java " + ex);
        }
        return s;
    }
    /**
     * Each entry in the project names folder is matched by name to a directory in the projects
     * directory. That directory's project file is parsed and the root element's project-id text
     * compared with projectId. Files that fail to parse are logged and skipped, and an empty names
     * folder or no match returns null.
     */
    public ImageProject findProjectById( String projectId, JProgressBar progress,
        boolean shouldLoadThumbnailsAsync, Frame aFrame, boolean openReadOnly)
        throws Exception
    {
        File[] fileList = com.torberel.utils.AppSettings.getProjectNamesFolder().listFiles();
        if( fileList.length == 0)
        {
            return null;
        }
        boolean showProgress = ( progress != null);
        if( showProgress)
        {
            // The maximum is the entry count and the value is the index being checked, so the bar
            // tracks the scan.
            progress.setMaximum( fileList.length);
        }

        for( int i = 0; i < fileList.length; i++)
        {
            if( showProgress)
            {
                progress.setValue( i);
            }
            File projDir = new File( com.torberel.utils.AppSettings.getProjectsDirectory(), fileList[i].getName());
            if( projDir.exists())
            {
                projDir = com.torberel.utils.AppSettings.getProjectFileFor( projDir);
                Document projDoc = null;
                try
                {
                    projDoc = XmlUtils.parseXml( projDir);
                }
                catch( Exception ex)
                {
                    System.err.println( "THERE WAS AN ERROR OPENING UP A PROJECT FILE " + ex);
                }
                if( projDoc != null)
                {
                    String projId = readProjectAttribute( projDoc, "project-id");
                    if( projId != null)
                    {
                        if( projectId.equals( projId))
                        {
                            return openProject( new File( com.torberel.utils.AppSettings.getProjectsDirectory(), fileList[i].getName()),
                                progress, shouldLoadThumbnailsAsync, aFrame, openReadOnly);
                        }   
                    }
                }
            }
        }
        return null;
    }

    public synchronized ImageProject openProject( File projectDir, JProgressBar progress,
        boolean shouldLoadThumbnailsAsync, Frame aFrame, boolean openReadOnly)
        throws Exception
    {
        // Example: two opens of the same directory load the project once and leave the count at 2.
        // The first close drops it to 1 and keeps the entry; the second reaches 0 and removes it.
        ProjectReferenceCounter counter = (ProjectReferenceCounter)projects.get( projectDir);
        ImageProject project = null;
        if( counter == null)
        {
            // A null result is not cached, so the next request tries to load again.
            project = ImageProject.loadProject( projectDir, progress, shouldLoadThumbnailsAsync,
                aFrame, openReadOnly);
            if( project != null)
            {
                // Only cache open if you were able to open it successfully
                counter = new ProjectReferenceCounter( project);
                projects.put( projectDir, counter);
            }
        }
        else
        {
            project = counter.getProject();
            counter.increment();
        }
        return project;
    }
    public synchronized void closeProject( ImageProject project)
    {
        // A project not opened through this cache has no counter, and the call does nothing.
        ProjectReferenceCounter counter = (ProjectReferenceCounter)projects.get( project.getProjectDir());
        if( counter != null)
        {
            counter.decrement();
            // On the last release the method waits on the project's monitor until isSaving reports
            // false, rechecking after every wakeup and ignoring interrupts. The cache lock is held
            // the whole time, so other open and close calls wait as well.
            if( counter.isInUse() == false)
            {
                // Wait while the project is still saving.
                if( project.isSaving())
                {
                    synchronized( project)
                    {
                        while( project.isSaving())
                        {
                            try
                            {
                                project.wait();
                            }
                            catch( InterruptedException ex)
                            {
                            }
                        }
                    } // sync.
                }
                project.stopImportQueue();
                projects.remove( project.getProjectDir());
            }
        }
    }
}
