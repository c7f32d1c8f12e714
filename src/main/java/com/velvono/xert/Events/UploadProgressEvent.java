/*
 * Upload progress message pairing a status text with a whole-number percentage; toString renders,
 * for example, status "Uploading" at 40 as "Uploading: 40%".
 */
package com.velvono.xert.Events;

public class UploadProgressEvent {
    public int progress = 0;
    public String status;

    public UploadProgressEvent(String status, String path, int progress) {
        this.status = status;
        this.progress = progress;
    }



    public String getProgressPercent() {
        return progress + "%";
    }

    public String getStatus() {
        return status;
    }

    public String toString() {
        return getStatus() + ": " + getProgressPercent();
    }
}
