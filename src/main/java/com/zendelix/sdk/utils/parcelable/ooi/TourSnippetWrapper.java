/*
 * Parcels a TourSnippet. After the shared snippet fields come the metrics as a nested wrapper, the
 * open state, the stage list, the stages-tour flag and the rating info as JSON. readParcel mirrors
 * writeParcel step for step, since the Parcel is only read in sequence.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import java.util.ArrayList;
import java.util.List;

class TourSnippetWrapper extends BaseParcelableWrapper<TourSnippet> {

    TourSnippetWrapper(TourSnippet value) {
        super(value);
    }

    private TourSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(TourSnippet value, Parcel out, int flags) {
        SnippetParcels.writeBase(value, out, flags);
        out.writeParcelable(new MetricsWrapper(value.getMetrics()), flags);
        Parcels.writeEnum(out, value.getOpenState());
        List<StageTourInfo> stages = value.getStageTourInfo();
        // The stage list is prefixed with its length, and -1 stands for null, so the read side can
        // tell a null list from an empty one. A null list writes -1 and no items, an empty list
        // writes 0, and a list of three writes 3 followed by three StageTourInfoWrapper entries.
        out.writeInt(stages != null ? stages.size() : -1);
        if (stages != null) {
            for (StageTourInfo stage : stages) {
                out.writeParcelable(new StageTourInfoWrapper(stage), flags);
            }
        }
        out.writeInt(value.isStagesTour() ? 1 : 0);
        Parcels.writeJson(out, value.getRatingInfo());
    }

    @Override
    protected TourSnippet readParcel(Parcel in) {
        TourSnippet.TourBaseBuilder<?, ? extends TourSnippet> builder = TourSnippet.builder();
        SnippetParcels.readBase(builder, in);
        MetricsWrapper metrics = in.readParcelable(MetricsWrapper.class.getClassLoader());
        builder.metrics(metrics.value()).openState(Parcels.readEnum(in, OpenState.class));
        int stageCount = in.readInt();
        // A count of -1 leaves stages null and skips the loop, and 0 gives an empty list. A count
        // of n reads n wrappers, each unwrapped and added in the order it was written.
        List<StageTourInfo> stages = stageCount >= 0 ? new ArrayList<StageTourInfo>() : null;
        for (int i = 0; i < stageCount; i++) {
            StageTourInfoWrapper stage = in.readParcelable(StageTourInfoWrapper.class.getClassLoader());
            stages.add(stage.value());
        }
        builder.stageTourInfo(stages).isStagesTour(in.readInt() != 0).ratingInfo(Parcels.readJson(in, RatingInfo.class));
        return builder.build();
    }

    public static final Parcelable.Creator<TourSnippetWrapper> CREATOR = new Parcelable.Creator<TourSnippetWrapper>() {
        public TourSnippetWrapper createFromParcel(Parcel in) {
            return new TourSnippetWrapper(in);
        }

        public TourSnippetWrapper[] newArray(int size) {
            return new TourSnippetWrapper[size];
        }
    };
}
