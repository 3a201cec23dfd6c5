// Stand-in for the cast service SDK's cast configuration, which the app is asked for through
// IContextDataSource; the app answers with none.
package com.oplus.cast.service.sdk;

public class CastConfig {
}
