package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The envelope of every API answer: <code>{"answer": A}</code>. A {@link ContentsAnswer} yields its
 * contents, any other answer yields itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response<A, T> implements ApiResponse<T> {

    @JsonProperty("answer")
    private A mAnswer;

    public A getAnswer() {
        return mAnswer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> get() {
        if (mAnswer == null) {
            return Collections.emptyList();
        }
        if (mAnswer instanceof ContentsAnswer) {
            return ((ContentsAnswer<T>) mAnswer).getContents();
        }
        return Collections.singletonList((T) mAnswer);
    }
}
