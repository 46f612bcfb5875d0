/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: builds a
 * framework Notification through Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    public static class Action {
        private final Notification.Action mAction;

        private Action(Notification.Action action) {
            mAction = action;
        }

        public static class Builder {
            private final Notification.Action.Builder mBuilder;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                mBuilder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action build() {
                return new Action(mBuilder.build());
            }
        }
    }

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
            return this;
        }

        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
            return this;
        }

        public Builder addAction(Action action) {
            mBuilder.addAction(action.mAction);
            return this;
        }

        /**
         * The notification comes straight from the framework builder, without the library
         * builder's work for older Android versions.
         */
        public Notification build() {
            return mBuilder.build();
        }
    }
}
