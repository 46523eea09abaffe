package it.medieval.blueftp.applications;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Identity is the APK source path, while ordering is the label compared without regard to case;
 * the two can disagree for apps with equal names.
 */
public final class ApplicationRecord implements Comparable<ApplicationRecord>
{
    /** The application name */
    public final String                 name;
    /** The application icon */
    public final Drawable               icon;
    /** The application handler that manages resources and data */
    public final ApplicationInfo        info;
    /** The file that represent the application that can be installed */
    public final File                   file;
    /** Flag that indicate if the current application was selected or not */
    private boolean                     selected;
    
    ApplicationRecord(final PackageManager pm, final ApplicationInfo ai)
    {
        this.name = ai.loadLabel(pm).toString();
        this.icon = ai.loadIcon(pm);
        this.info = ai;
        
        // Kept so that isPublic can check whether the APK file can be read.
        this.file = new File(this.info.sourceDir);
    }
    
    public static final boolean isSystemApp(ApplicationInfo ai)
    {
        // Both the FLAG_SYSTEM bit and a null check are needed, so a null info counts as not a
        // system app.
        return (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
    }
    
    public final boolean isSystemApp()
    {
        return ApplicationRecord.isSystemApp(this.info);
    }
    
    public final boolean isPublic()
    {
        return this.file.canRead();
    }
    
    @Override
    public final String toString()
    {
        return this.name;
    }
    
    @Override
    public final int compareTo(final ApplicationRecord another)
    {
        // Comparing names without regard to case gives an alphabetical list in which "apple" and
        // "Apple" sort together.
        return this.name.compareToIgnoreCase(another.name);
    }
    
    /**
     * equals also accepts an ApplicationInfo, so the relation is not symmetric. hashCode is not
     * overridden, so these records must not be used as hash keys.
     */
    @Override
    public boolean equals(Object o)
    {
        // To check if two records are equal means just to check the source
        // path apk.
        return (o == this ? true :
                o == null ? false :
                (o instanceof ApplicationInfo ?    this.info.sourceDir.equals(((ApplicationInfo)o).sourceDir)     :
                 (o instanceof ApplicationRecord ? this.info.sourceDir.equals(((ApplicationRecord)o).info.sourceDir): false)));
    }
    
    public final synchronized boolean isSelected()
    {
        return this.selected;
    }
    
    protected final synchronized void setSelected(final boolean state)
    {
        this.selected = state;
    }
    
    protected final synchronized boolean invertSelection()
    {
        // Returns the new state so that the caller can update the selected count.
        return (this.selected = (this.selected == true ? false : true));
    }
}
