/*
 * Packages a visit image for upload and turns server image records back into VisitImage objects.
 * fromImage reads the file from the visit's storage directory, base64-encodes it and maps the
 * client image type to the server reference type. It returns null when the file is too large or
 * cannot be read, and reports the cause only when a Context is given. toImage maps the reference
 * type back through getClientTypeByServer.
 */
package com.ralreren.models.transfer;

import android.content.Context;
import android.util.Base64;

import com.ralreren.models.Visit;
import com.ralreren.models.VisitImage;
import com.ralreren.utilities.Firebase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public final class VisitImageTransfer {

    public String img_path;
    public String thumb_path;

    public int ref_id;
    public String filename;
    public int ref_type;

    public int visit_id;
    public String bts;

    public final VisitImage toImage() {
        VisitImage i = new VisitImage(getClientTypeByServer(), ref_id, filename, false);

        i.url = img_path;
        i.thumbnail_url = thumb_path;

        return i;
    }

    public static VisitImageTransfer fromImage(Visit v, VisitImage i) {
        // Without a Context, failures still return null but nothing is reported.
        return fromImage(v, i, null);
    }

    public static VisitImageTransfer fromImage(Visit v, VisitImage i, Context c) {
        VisitImageTransfer vit = new VisitImageTransfer();

        File imageFile = new File(v.getStorageDir() + i.name);

        // 16 MB limit (16,777,216 bytes)
        if (imageFile.length()> (4 * 1024 * 1024) * 4) {
            if (c != null) {
                Firebase.reportDataToFirebase(c, "Image is larger than 16MB");
            }

            return null;
        }

        try {
            vit.bts = base64(imageFile);
        }
        catch (Exception e) {
            if (c != null) {
                String dataToReport = String.format(Locale.getDefault(),"Image file exists: %d\n", imageFile.exists() ? 1 : 0);

                Firebase.reportExceptionToFirebase(c, e, dataToReport);
            }

            return null;
        }

        // Client types 2, 1 and 3 become server types 2, 3 and 1. Any other type leaves ref_type
        // at 0.
        switch (i.type) {
            case 2:
                vit.ref_type = 2;
                break;
            case 1:
                vit.ref_type = 3;
                break;
            case 3:
                vit.ref_type = 1;
                break;
        }

        vit.ref_id = i.bind_id;
        vit.filename = i.name;
        vit.visit_id = v.server_visit_id;

        return vit;
    }

    private static String base64(File f) throws Exception {
        // The array size comes from the file length cast to int. The 16 MB check in fromImage
        // keeps that length well within int range.
        byte[] bytes = new byte[(int) f.length()];

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
            buf.read(bytes);
        }

        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * The inverse of the mapping in fromImage, except that every unrecognised server type,
     * including 0, maps to client type 3.
     */
    private int getClientTypeByServer() {

        switch (ref_type) {
            case 2:
                return 2;
            case 3:
                return 1;
            default:
                return 3;
        }
    }
}
