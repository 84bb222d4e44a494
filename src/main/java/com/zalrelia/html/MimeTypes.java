/*
 * Classifies MIME type strings and maps between file-name suffixes and MIME types, using only
 * fixed string comparisons with no parameter parsing and no state. The predicates answer true only
 * for a non-null match. Most of them use a case-sensitive prefix test, so a trailing parameter
 * such as "; charset=utf-8" still matches, while the exact equalsIgnoreCase checks reject it.
 * getMimeType and getFileExtension roughly invert each other, and each returns null when nothing
 * matches. A round trip can change the spelling: "photo.jpeg" gives "image/jpeg", which gives
 * ".jpg".
 */
package com.zalrelia.html;

public final class MimeTypes {
    public static boolean isTextType(String type) {
        if(type != null && type.length() > 0) {
            // The prefix test is case-sensitive and has no slash, so "text/html" and "textual"
            // both pass, while "TEXT/html" falls through to the exact checks below and returns
            // false.
            if(type.startsWith("text")) {
                return true;
            }
            // These two checks are whole-string, case-insensitive matches, so "Application/XML"
            // passes but "application/xml; charset=utf-8" does not.
            if(type.equalsIgnoreCase("application/xml")) {
                return true;
            }
            if(type.equalsIgnoreCase("application/smil")) {
                return true;
            }        
            return false;
        }
        return false;
    }
    
    public static boolean isXmlText(String type) {
        if(type != null) {
            return type.startsWith("text/xml");
        }
        return false;
    }
    
    public static boolean isPlainText(String type) {
        if(type != null) {
            return type.startsWith("text/plain");
        }
        return false;
    }
    
    public static boolean isMultipart(String type) {
        if(type != null && type.length() > 0) {
            // Both tests are case-sensitive prefixes, so any subtype passes: "multipart/mixed" and
            // "application/vnd.wap.multipart.related" are both true.
            if(type.startsWith("multipart")) {
                return true;
            }
            if(type.startsWith("application/vnd.wap.multipart")) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public static boolean isRelatedMultipart(String type) {
        if(type != null && type.length() > 0) {
            if(type.equalsIgnoreCase("multipart/related")) {
                return true;
            }
            if(type.equalsIgnoreCase("application/vnd.wap.multipart.related")) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public static boolean isFormData(String type) {
        if(type != null) {
            return type.startsWith("multipart/form-data");
        }
        return false;
    }
    
    public static boolean isUrlEncodedForm(String type) {
        if(type != null) {
            return type.startsWith("application/x-www-form-urlencoded");
        }
        return false;
    }
    
    public static String getMimeType(String url) {
        if(url != null && url.length() > 0) {
            // Upper-casing makes the suffix tests case-insensitive. Only the end of the string is
            // compared, with no dot or path parsing, so "page.shtml" yields "text/html" and
            // "a.gif?x=1" yields null.
            url = url.toUpperCase();            
            if(url.endsWith("TXT")) {
                return "text/plain";
            }
            if(url.endsWith("XML")) {
                return "text/xml";
            }
            if(url.endsWith("HTM") || url.endsWith("HTML")) {
                return "text/html";
            }
            if(url.endsWith("WML")) {
                return "text/vnd.wap.wml";
            }
            if(url.endsWith("WMLS")) {
                return "text/vnd.wap.wmlscript";
            }
            if(url.endsWith("GIF")) {
                return "image/gif";
            }
            if(url.endsWith("JPG") || url.endsWith("JPEG")) {
                return "image/jpeg";
            }
            if(url.endsWith("PNG")) {
                return "image/png";
            }
            if(url.endsWith("TIFF")) {
                return "image/tiff";
            }
            if(url.endsWith("WBMP")) {
                return "image/vnd.wap.wbmp";
            }
            if(url.endsWith("AMR")) {
                return "audio/amr";
            }
            if(url.endsWith("MIDI")) {
                return "audio/midi";
            }
            if(url.endsWith("WAV")) {
                return "audio/wav";
            }
            if(url.endsWith("3GPP")) {
                return "video/3gpp";
            }
            if(url.endsWith("MP4")) {
                return "video/mp4";
            }
            if(url.endsWith("MPEG")) {
                return "video/mpeg";
            }
            if(url.endsWith("SMIL")) {
                return "application/smil";
            }
            if(url.endsWith("ZIP")) {
                return "application/zip";
            }
        }
        // Reached for null, empty, and any unmatched suffix such as "BMP" or "MID", since only the
        // longer "MIDI" is listed.
        return null;
    }

    public static String getFileExtension(String mimeType) {
        if (mimeType != null && mimeType.length() > 0) {
            // Prefix tests are case-sensitive and accept parameters, so "text/plain;
            // charset=us-ascii" gives ".txt" but "Text/Plain" gives null.
            if (mimeType.startsWith("text/plain")) {
                return ".txt";
            }
            if (mimeType.startsWith("text/xml")) {
                return ".xml";
            }
            if (mimeType.startsWith("text/html")) {
                return ".html";
            }
            // The wmlscript test must stay before the wml test, because "text/vnd.wap.wmlscript"
            // also starts with "text/vnd.wap.wml". In the reversed order, scripts would get
            // ".wml".
            if (mimeType.startsWith("text/vnd.wap.wmlscript")) {
                return ".wmls";
            }
            if (mimeType.startsWith("text/vnd.wap.wml")) {
                return ".wml";
            }
            if (mimeType.startsWith("image/gif")) {
                return ".gif";
            }
            if (mimeType.startsWith("image/jpeg")) {
                return ".jpg";
            }
            if (mimeType.startsWith("image/png")) {
                return ".png";
            }
            if (mimeType.startsWith("image/tiff")) {
                return ".tiff";
            }
            if (mimeType.startsWith("image/vnd.wap.wbmp")) {
                return ".wbmp";
            }
            if (mimeType.startsWith("audio/amr")) {
                return ".amr";
            }
            if (mimeType.startsWith("audio/midi")) {
                return ".midi";
            }
            if (mimeType.startsWith("audio/wav")) {
                return ".wav";
            }
            if (mimeType.startsWith("video/3gpp")) {
                return ".3gpp";
            }
            if (mimeType.startsWith("video/mp4")) {
                return ".mp4";
            }
            if (mimeType.startsWith("video/mpeg")) {
                return ".mpeg";
            }
            if (mimeType.startsWith("application/smil")) {
                return ".smil";
            }
            if (mimeType.startsWith("application/zip")) {
                return ".zip";
            }
        }
        // Null for null, empty or unlisted types such as "application/xml", which isTextType
        // accepts but which has no extension here.
        return null;
    }    
}
