/*
 * Declares two Retrofit POST calls to the same basic-info endpoint, each with an AccountBasicParam
 * request body. One returns a Call that the caller executes or enqueues, and the other returns a
 * LiveData to observe for an ApiResponse.
 */
package com.heytap.usercenter.accountsdk.http;

import androidx.lifecycle.LiveData;

import com.heytap.usercenter.accountsdk.model.BasicUserInfo;
import com.platform.usercenter.basic.core.mvvm.ApiResponse;
import com.platform.usercenter.basic.core.mvvm.CoreResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UCServiceApi {

    @POST("api/profile/v8.0/sdk/basic-info")
    Call<CoreResponse<BasicUserInfo>> reqSignInAccount(@Body AccountBasicParam map);

    @POST("api/profile/v8.0/sdk/basic-info")
    LiveData<ApiResponse<CoreResponse<BasicUserInfo>>> queryUserBasicInfo(@Body AccountBasicParam map);

}
