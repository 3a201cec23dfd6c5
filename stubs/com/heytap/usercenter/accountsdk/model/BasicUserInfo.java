// Stand-in for the account SDK's basic user information. Sign-in is not on this device, so there
// is never a signed-in user.
package com.heytap.usercenter.accountsdk.model;

public class BasicUserInfo {
}
