// Stand-in for com.tencent.tauth.UiError (Tencent QQ sign-in/share SDK, not rebuilt): the error a QQ call reports.
package com.tencent.tauth;

public class UiError {
}
