/*
 * Declares callback interfaces for Drive operations; FileResult reports either an exception or a
 * DriveFileInfo, and the other interfaces declare no methods.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

import drive.DriveFileInfo;

public class DriveSync {

    public interface FileResult {
        void onError(Exception exception);

        void onSuccess(DriveFileInfo result);
    }

    public interface DeleteFileResult {
    }

    public interface DriveFileProcessInterface {
    }

    interface FolderResult {

    }

}
