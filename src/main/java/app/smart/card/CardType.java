/*
 * Lists the layout styles a card can use. Each constant inflates its own layout under the parent
 * and wraps the view in the matching view holder. getTypeId turns a constant into a number based
 * on its declaration order, and createForType turns such a number back into a holder. The two
 * therefore stay consistent only while every constant keeps its position.
 */
package app.smart.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.CardView.CardViewHolder;
import com.ixlalor.filemanager.R;
import com.ixlalor.smart.widget.GraphicCardView;
import com.ixlalor.smart.widget.NoPermissionListItemCardView;
import com.ixlalor.smart.widget.PoweredByCardView;
import com.ixlalor.smart.widget.SimpleCardView;
import com.ixlalor.smart.widget.SimpleListItemCardView;
import com.ixlalor.smart.widget.SpeakerCardView;
import com.ixlalor.smart.widget.StatisticsCardView;
import com.ixlalor.smart.widget.VeryCleanCardView;

public enum CardType implements CardLayout {

    SPEAKER {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Passing false for attachToRoot means the parent only supplies layout parameters. The
            // list attaches the returned view itself, and the other constants follow the same
            // pattern.
            View itemView = inflater.inflate(R.layout.smart_card_speaker, parent, false);
            return new SpeakerCardView.SpeakerViewHolder(itemView);
        }
    },
    POWERED_BY {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.smart_card_powered_by, parent, false);
            return new PoweredByCardView.PoweredByCardViewHolder(itemView);
        }
    },
    SIMPLE {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.smart_card_simple, parent, false);
            return new SimpleCardView.SimpleCardViewHolder(itemView);
        }
    },
    GRAPHIC {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.smart_card_graphic, parent, false);
            return new GraphicCardView.GraphicCardViewHolder(itemView);
        }
    },
    STATISTICS {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.smart_card_statistics, parent, false);
            return new StatisticsCardView.StatisticsViewHolder(itemView);
        }
    },

    LIST_ITEM {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.smart_card_listitem, parent, false);
            return new SimpleListItemCardView.SimpleListItemViewHolder(itemView);
        }
    },
    
    VERY_CLEAN {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.smart_card_very_clean, parent, false);
            return new VeryCleanCardView.VeryCleanViewHolder(itemView);
        }
    },

    NO_PERMISSION {
        @Override
        public CardViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.smart_card_nopermission_listitem, parent, false);
            return new NoPermissionListItemCardView.NoPermissionViewHolder(itemView);
        }
    };

    @Override
    public int getTypeId() {
        // Type ids run from 1 to 8 in declaration order: SPEAKER 1, POWERED_BY 2, SIMPLE 3,
        // GRAPHIC 4, STATISTICS 5, LIST_ITEM 6, VERY_CLEAN 7 and NO_PERMISSION 8. Inserting or
        // reordering constants renumbers every constant after the change, and no constant ever has
        // id 0.
        return ordinal() + 1;
    }

    /**
     * Scans values() in a line until an id matches. Any id outside 1 to 8, such as 0 or 9, falls
     * through to null, so callers must handle a missing holder.
     */
    public static CardViewHolder createForType(ViewGroup parent, int typeId) {
        for (CardType t : values()) {
            if (t.getTypeId() == typeId) {
                return t.createViewHolder(parent);
            }
        }
        return null;
    }

}
