/*
 * Builds a paged GET query for a project's baskets under a selection of recommended or all. The
 * base class holds the parameters, while the selection lives in its own field. It is added as the
 * "selection" entry only when the parameters are read, and that map is also the JSON form. The
 * JSON creator feeds such a map back through the builder, which splits "selection" from the other
 * entries. newBlockQuery copies the query through newBuilder, so the selection and the other
 * parameters carry over and only count and startIndex change.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.paging.IdBlockQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The project's lists (baskets) of one selection, a block at a time.
 */
public class ProjectBasketsQuery extends GetQuery implements IdBlockQuery<ProjectBasketsQuery> {

    public enum Selection {
        RECOMMENDED("recommended"),
        ALL("all");

        public final String mRawValue;

        Selection(String rawValue) {
            mRawValue = rawValue;
        }

        /** Null for an unknown or null value. */
        public static Selection from(String rawValue) {
            for (Selection selection : values()) {
                // equals is called on the constant's value, so a null rawValue is just a miss
                // rather than an exception.
                if (selection.mRawValue.equals(rawValue)) {
                    return selection;
                }
            }
            return null;
        }
    }

    private final Selection mSelection;

    private ProjectBasketsQuery(ProjectBasketsQueryBuilder builder) {
        super(builder);
        // A null selection, including one read from an unknown JSON value, becomes RECOMMENDED, so
        // getSelection and getParameters never see null.
        mSelection = builder.mSelection != null ? builder.mSelection : Selection.RECOMMENDED;
    }

    /** Its JSON form: the parameters and the selection. */
    @JsonValue
    @Override
    protected Map<String, String> getParameters() {
        // A fresh LinkedHashMap leaves the base map untouched and puts selection after the base
        // entries in their order.
        Map<String, String> json = new LinkedHashMap<>(super.getParameters());
        json.put("selection", mSelection.mRawValue);
        return json;
    }

    @JsonCreator
    static ProjectBasketsQuery fromJson(Map<String, String> json) {
        // For example {count=10, selection=all} builds a query with count 10 and Selection.ALL.
        return builder().json(json).build();
    }

    public Selection getSelection() {
        return mSelection;
    }

    @Override
    public int getCount() {
        return getIntValue("count");
    }

    @Override
    public ProjectBasketsQuery newBlockQuery(int count, int startIndex) {
        // For example newBlockQuery(20, 40) gives the same selection with count 20 and startIndex
        // 40.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public ProjectBasketsQueryBuilder newBuilder() {
        return new ProjectBasketsQueryBuilder(this);
    }

    public static ProjectBasketsQueryBuilder builder() {
        return new ProjectBasketsQueryBuilder();
    }

    public static final class ProjectBasketsQueryBuilder extends GetQueryBuilder<ProjectBasketsQueryBuilder, ProjectBasketsQuery> {

        private Selection mSelection;

        public ProjectBasketsQueryBuilder() {
        }

        public ProjectBasketsQueryBuilder(ProjectBasketsQuery query) {
            super(query);
            // The selection is copied by hand because it lives outside the base parameters.
            mSelection = query.mSelection;
        }

        ProjectBasketsQueryBuilder json(Map<String, String> json) {
            json.forEach((name, value) -> {
                if (name.equals("selection")) {
                    // An unknown value gives null here, which the query constructor turns into
                    // RECOMMENDED.
                    mSelection = Selection.from(value);
                } else {
                    set(name, value);
                }
            });
            return this;
        }

        public ProjectBasketsQueryBuilder selection(Selection selection) {
            mSelection = selection;
            return this;
        }

        public ProjectBasketsQueryBuilder count(int count) {
            return set("count", count);
        }

        public ProjectBasketsQueryBuilder startIndex(int startIndex) {
            return set("startIndex", startIndex);
        }

        @Override
        public ProjectBasketsQuery build() {
            return new ProjectBasketsQuery(this);
        }

        @Override
        protected ProjectBasketsQueryBuilder self() {
            return this;
        }
    }
}
