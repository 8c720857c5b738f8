/*
 * Jackson reads the errors array of an answer into Error objects and ignores every other field, so
 * subclasses add their payload fields beside it.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the API answers: the errors the server reports, as <code>{"errors": [{"code": ..,
 * "message": ..}]}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseAnswer {

    /**
     * Starts empty, so an answer without errors gives an empty list, not null.
     */
    @JsonProperty("errors")
    private List<Error> mErrors = new ArrayList<>();

    public List<Error> getErrors() {
        return mErrors;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {

        @JsonProperty("code")
        private String mCode;

        @JsonProperty("message")
        private String mMessage;

        public String getCode() {
            return mCode;
        }

        public String getMessage() {
            return mMessage;
        }

        @Override
        public String toString() {
            // A part the server left out prints as null.
            return mCode + ": " + mMessage;
        }
    }
}
