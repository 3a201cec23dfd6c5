// Stand-in for the account SDK's server response envelope around a result of type T.
package com.platform.usercenter.basic.core.mvvm;

public class CoreResponse<T> {
}
