package com.zendelix.sdk.api.project;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.paging.IdBlockQuery;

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
        mSelection = builder.mSelection != null ? builder.mSelection : Selection.RECOMMENDED;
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
            mSelection = query.mSelection;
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
