package wechat

/**
 * The WeChat share SDK's service, as RouterUtil looks it up by name; this program binds none.
 */
interface WeChatSdkApi
