/*
 * Base address of the update-check service; the package id is appended.
 */
package com.elvetor.android.forceupdatesdk.libs;

public interface API {

    String FORCE_UPDATE_SDK_URL = "https://forceupdate.example/accessblocking/check.php?id=";
}
