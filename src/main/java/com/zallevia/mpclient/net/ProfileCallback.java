/*
 * Receives the server's answers for profiles: the result of a name change and a loaded player's
 * info.
 */
package com.zallevia.mpclient.net;

import com.zallevia.mpclient.PlayerInfoPkg;
import com.zallevia.mpclient.SetNameResult;

/**
 * The profile callback interface.
 */
public interface ProfileCallback {

    void onSetNameResult(SetNameResult pkg);

    void onProfileLoaded(PlayerInfoPkg pkg);
}
