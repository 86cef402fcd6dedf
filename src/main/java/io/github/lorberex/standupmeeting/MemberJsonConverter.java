/*
 * Converts member lists to and from JSON with Gson, so that a list can travel as a single string
 * in intent extras and saved state.
 */
package io.github.lorberex.standupmeeting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

final class MemberJsonConverter {
    private static final Gson GSON = new Gson();

    private MemberJsonConverter() {
    }

    static String toJsonString(List<Member> members) {
        return GSON.toJson(members);
    }

    static List<Member> fromJsonString(String json) {
        // The TypeToken carries List<Member> so that Gson builds Member objects instead of generic
        // maps.
        Type type = new TypeToken<List<Member>>() {
        }.getType();
        return GSON.fromJson(json, type);
    }
}
