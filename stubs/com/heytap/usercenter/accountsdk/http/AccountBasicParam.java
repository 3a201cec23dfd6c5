// Stand-in for the account SDK's request body of the basic-info call. Sign-in is not on this
// device, so no request is ever built.
package com.heytap.usercenter.accountsdk.http;

public class AccountBasicParam {
}
