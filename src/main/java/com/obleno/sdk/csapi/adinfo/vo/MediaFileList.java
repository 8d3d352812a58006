/*
 * Holds media files and a flag for their presence, and sets the inherited required flag.
 */
package com.obleno.sdk.csapi.adinfo.vo;

import java.util.ArrayList;

public class MediaFileList extends AdInfoBase {

    //Media files 
    public ArrayList <MediaFile> mediaFiles;
    public boolean hasMediaFiles;

    public MediaFileList() {
        required = true;
    }
}
