// Stand-in for the account SDK's LiveData call result around a body of type T.
package com.platform.usercenter.basic.core.mvvm;

public class ApiResponse<T> {
}
