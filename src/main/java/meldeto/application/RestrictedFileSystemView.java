/*
 * A Swing file-system view that keeps a file chooser inside a fixed set of root directories. The
 * constructor stores each root in canonical form, getRoots and getDefaultDirectory expose those
 * roots, and isWithinRoots controls both folder creation and which directories can be entered.
 */
package meldeto.application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.filechooser.FileSystemView;

public class RestrictedFileSystemView extends FileSystemView {

    private File[] _Roots;
    
    public RestrictedFileSystemView(File... allowedRoots){
        this._Roots= new File[allowedRoots.length];
        int index=0;
        for(File root : allowedRoots){
            try {
                // The canonical form resolves links and ".." segments, so the prefix check in
                // isWithinRoots compares like with like; the absolute path is used when canonical
                // resolution fails.
                _Roots[index] = root.getCanonicalFile();
            } catch (IOException ex) {
                _Roots[index] = root.getAbsoluteFile();
            }
            index++;
        }
    }
    
    @Override
    public File createNewFolder(File containingDir) throws IOException{
        if(!isWithinRoots(containingDir))
            throw new SecurityException("Cannot create folders outside of the flash drive.");

        // Tries "New Folder" first, then "New Folder2", "New Folder3" and so on, until a name does
        // not exist yet.
        int Suffix=2;
        File rv=new File(containingDir, "New Folder");
        while(rv.exists()){
            rv=new File(containingDir, "New Folder"+Suffix);
            Suffix++;
        }
        if(!rv.mkdirs())
            throw new IOException("Could not create folder " + rv.getPath());
        return rv;
    }
    
    @Override
    public File[] getRoots() {
        return _Roots;
    }
    
    @Override
    public boolean isRoot(File f){
        return super.isRoot(f);
    }
    
    @Override    
    public File getDefaultDirectory() {
        // Expects at least one root; with none, this index throws ArrayIndexOutOfBoundsException.
        return _Roots[0];
    }
    
    private boolean isWithinRoots(File f){
        boolean rv=false;
        try {
            Path canonicalPath = f.getCanonicalFile().toPath();
            for(File r : _Roots){
                // Path.startsWith compares whole name elements, so a root /media/usb accepts
                // /media/usb/x but not /media/usb2; an IOException leaves the result false.
                if(canonicalPath.startsWith(r.getCanonicalPath())){
                    rv=true;
                    break;
                }
            }
        } catch (IOException ex) {
        }
        return rv;
    }
    
    @Override
    public Boolean isTraversable(File f){
        return f.isDirectory() && isWithinRoots(f);
    }

}
