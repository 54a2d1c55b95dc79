/*
 * Decides whether a package connecting to the media browser may use it. The constructor reads the
 * allowed list once into a map from Base64 certificate text to allowed packages. isAllowedCaller
 * then accepts, in order, the system UID or this app's own UID, packages whose first certificate
 * equals that of the "android" package, and finally packages whose single certificate and package
 * name both match an entry in the map.
 */
package com.zenvivex.patephone.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.zenvivex.freelibrary.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Checks whether a caller package may connect to the media browser, using the signing
 * certificates listed in res/xml/allowed_media_browser_callers.xml.
 */
public class MediaBrowserCallerChecker {
    /**
     * Keyed by certificate text with all whitespace removed, so one certificate can allow several
     * packages.
     */
    private final Map<String, ArrayList<AllowedCaller>> allowedCallers;

    public MediaBrowserCallerChecker(@NonNull Context context) {
        this.allowedCallers = this.parseAllowedCallers(context.getResources().getXml(R.xml.allowed_media_browser_callers));
    }

    /**
     * On an IO or parse error the entries read so far are returned, possibly none, and the parser
     * is closed either way. Entries sharing a certificate add to one list.
     */
    private Map<String, ArrayList<AllowedCaller>> parseAllowedCallers(@NonNull XmlResourceParser xmlResourceParser) {
        Map<String, ArrayList<AllowedCaller>> allowedCallers = new HashMap();

        try {
            for(int eventType = xmlResourceParser.next(); eventType != XmlResourceParser.END_DOCUMENT; eventType = xmlResourceParser.next()) {
                if (eventType == XmlResourceParser.START_TAG && xmlResourceParser.getName().equals("signing_certificate")) {
                    String name = xmlResourceParser.getAttributeValue(null, "name");
                    String packageName = xmlResourceParser.getAttributeValue(null, "package");
                    // name and release are read, but AllowedCaller keeps only the package name.
                    boolean isRelease = xmlResourceParser.getAttributeBooleanValue(null, "release", false);
                    // nextText reads the certificate body; whitespace is stripped so the key
                    // matches the unwrapped Base64 built in isAllowedCaller.
                    String certificate = xmlResourceParser.nextText().replaceAll("\\s|\\n", "");
                    AllowedCaller allowedCaller = new AllowedCaller(name, packageName, isRelease);
                    ArrayList<AllowedCaller> allowedCallersList = allowedCallers.get(certificate);
                    if (allowedCallersList == null) {
                        allowedCallersList = new ArrayList();
                        allowedCallers.put(certificate, allowedCallersList);
                    }

                    allowedCallersList.add(allowedCaller);
                }
            }
        } catch (IOException | XmlPullParserException e) {
           Logger.logVerbose(this, "Could not read allowed callers from XML: " + e);
        } finally {
            xmlResourceParser.close();
        }

        return allowedCallers;
    }

    /**
     * Compares only the first signature of each package; false when either package is missing or
     * has no signatures.
     */
    private boolean isSignedByPlatform(Context context, @NonNull String caller) {
        boolean signedByPlatform = false;
        PackageInfo platformPackageInfo = this.getPackageInfoOrNull(context, "android");
        if (platformPackageInfo != null && platformPackageInfo.signatures != null && platformPackageInfo.signatures.length != 0) {
            PackageInfo callerPackageInfo = this.getPackageInfoOrNull(context, caller);
            if (callerPackageInfo != null) {
                if (callerPackageInfo.signatures != null && callerPackageInfo.signatures.length > 0) {
                    signedByPlatform = (platformPackageInfo.signatures[0]).equals(callerPackageInfo.signatures[0]);
                }
            }
        }
        return signedByPlatform;
    }

    public boolean isAllowedCaller(Context context, @NonNull String caller, int uid) {
        if (android.os.Process.SYSTEM_UID == uid || android.os.Process.myUid() == uid) {
            return true;
        }
        if (isSignedByPlatform(context, caller)) {
            return true;
        }

        // Packages with more than one certificate are refused rather than matched one by one.
        PackageInfo callerPackageInfo = this.getPackageInfoOrNull(context, caller);
        if (callerPackageInfo == null) {
            return false;
        } else if (callerPackageInfo.signatures.length != 1) {
            Logger.logWarning(this, "Caller does not have exactly one signature certificate!");
            return false;
        } else {
            // NO_WRAP keeps the encoding on one line so it can equal the whitespace-free keys read
            // from the XML.
            String callerSignature = Base64.encodeToString(callerPackageInfo.signatures[0].toByteArray(), Base64.NO_WRAP);
            List<AllowedCaller> allowedCallersList = this.allowedCallers.get(callerSignature);
            if (allowedCallersList == null) {
                if (this.allowedCallers.isEmpty()) {
                    Logger.logWarning(this, "The list of valid certificates is empty. Either your file res/xml/allowed_media_browser_callers.xml is empty or there was an error while reading it. Check previous log messages.");
                }

                return false;
            } else {
                StringBuilder expectedPackages = new StringBuilder();

                // Example: a certificate listed for packages a.b and c.d lets caller c.d in on the
                // second entry, while a caller e.f with the same certificate is refused and logged
                // with both expected names.
                for (AllowedCaller allowedCaller : allowedCallersList) {
                    if (caller.equals(allowedCaller.packageName)) {
                        return true;
                    }

                    expectedPackages.append(allowedCaller.packageName).append(' ');
                }

                Logger.logInfo(this, "Caller has a valid certificate, but its package doesn't match any expected package for the given certificate. Caller's package is " + caller + ". Expected packages as defined in res/xml/allowed_media_browser_callers.xml are (" + expectedPackages + "). This caller's certificate is: \n" + callerSignature);
                return false;
            }
        }
    }

    /**
     * Returns null, after a warning, when the package is not installed; GET_SIGNATURES fills the
     * signatures array the checks above read.
     */
    private PackageInfo getPackageInfoOrNull(Context context, String name) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(name, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning(this, "Package manager can't find package: " + name);
        }
        return packageInfo;
    }

    private static final class AllowedCaller {
        final String packageName;

        AllowedCaller(String name, String packageName, boolean isRelease) {
            this.packageName = packageName;
        }
    }
}
