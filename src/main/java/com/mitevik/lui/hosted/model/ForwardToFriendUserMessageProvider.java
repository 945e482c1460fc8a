/*
 * Mail data that can also supply a user-written message through getUserMessage.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.model.it019.SendableMailData;

public interface ForwardToFriendUserMessageProvider extends SendableMailData {
    String getUserMessage();
}
