/*
 * Drives the navigation drawer list: position 0 is a profile header, and every later position is a
 * menu row whose text comes from the dr_list array at position minus one. A tap on a row either
 * redirects the controller to a screen fragment, opens the language picker or back office, or asks
 * to log out. It then posts this adapter as a Runnable that closes the drawer. Binding reads the
 * shared state in active_position and hasScheduleNotification, and the two invalidate methods
 * update that state and refresh only the affected rows.
 */
package com.ralreren.adapters;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralreren.BuildConfig;
import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.content.LangSelectFragment;
import com.ralreren.fragments.screen.DownloadFragment;
import com.ralreren.fragments.screen.FAQFragment;
import com.ralreren.fragments.screen.LoginFragment;
import com.ralreren.fragments.screen.PollsFragment;
import com.ralreren.fragments.screen.ScheduleCalendarFragment;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.fragments.screen.UploadFragment;
import com.ralreren.fragments.screen.VisitsFragment;
import com.ralreren.interfaces.INetworkReceiver;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.network.req.ReqFile;
import com.ralreren.models.network.req.ReqLogout;
import com.ralreren.models.network.res.ResFile;
import com.ralreren.services.FirebaseService;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.LangHelper;
import com.ralreren.utilities.network.NetworkFileManager;
import com.ralreren.utilities.network.NetworkManager;
import com.ralreren.utilities.persistent.AppState;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Runnable {

    /**
     * The header has its own view type so onCreateViewHolder can inflate a different layout for
     * position 0.
     */
    private static final int VIEW_TYPE_HEADER = 1, VIEW_TYPE_ROW = 2;
    /**
     * Row positions are adapter positions, one more than the dr_list index, so the array order
     * must match these constants for labels and actions to line up.
     */
    private static final int POSITION_HEADER = 0, POSITION_STORES = 1, POSITION_SCHEDULE_CALENDAR = 2, POSITION_HISTORY_VISITS = 3, POSITION_POLLS = 4, POSITION_DOWNLOAD = 5,
            POSITION_UPLOAD = 6, POSITION_FAQ = 7, POSITION_LOGOUT = 8, POSITION_LANG = 9, POSITION_BACK_OFFICE = 10;

    private final Controller controller;
    private String[] list;
    private boolean hasScheduleNotification;
    /**
     * Holds the highlighted row's position, or Integer.MIN_VALUE when the current screen has no
     * drawer entry. It starts at that value, so nothing is highlighted until
     * invalidateActivePosition runs.
     */
    private int active_position;
    private DrawerLayout drawer_layout;

    public DrawerAdapter(final Controller controller, final DrawerLayout drawer_layout) {
        this.controller = controller;
        this.hasScheduleNotification = false;
        this.active_position = Integer.MIN_VALUE;
        this.list = SC.res.getStringArray(R.array.dr_list);
        this.drawer_layout = drawer_layout;
    }

    @Override
    public final int getItemCount() { return 1 + list.length; }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return viewType == VIEW_TYPE_HEADER ? new ViewHolderHeader(parent) : new ViewHolderRow(parent);
    }

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (position == POSITION_HEADER) {
            final ViewHolderHeader vh = (ViewHolderHeader)holder;
            final String url = AppState.getLoggedProfileImgUrl(controller);
            // The logo and 16dp padding are set on every bind so a recycled header starts from the
            // default look. OnImageReceive later swaps in the profile photo and clears the
            // padding.
            vh.image.setImageResource(R.drawable.logo_sign);
            vh.image.setPadding(SC.DP.DP_16, SC.DP.DP_16, SC.DP.DP_16, SC.DP.DP_16);
            // An empty stored URL skips the download and leaves the logo in place.
            if (!url.equals("")) NetworkFileManager.getAsync(controller.getApplication(), new ReqFile(url, SC.storage_dir_path_profile_img), new OnImageReceive(vh.image));
            vh.name.setText(AppState.getLoggedName(controller));
            vh.email.setText(AppState.getLoggedEmail(controller));
            vh.version.setText(SC.res.getString(R.string.dr_app_version, BuildConfig.VERSION_NAME));
        } else {
            final ViewHolderRow vh = (ViewHolderRow)holder;
            // The position is stored as the tag because onClick reads it to decide the action.
            vh.itemView.setTag(position);
            vh.text.setText(list[position - 1]);
            // Color and background are set in both branches because row views are reused and would
            // otherwise keep a previous highlight.
            if (active_position == position) {
                vh.text.setTextColor(SC.Color.PRIMARY);
                vh.itemView.setBackgroundResource(R.drawable.highlight_black10_gray200);
            } else {
                vh.text.setTextColor(SC.Color.GRAY_54);
                vh.itemView.setBackgroundResource(R.drawable.highlight_transparent_gray200);
            }
            // The red dot is hidden first and turned back on only for the schedule row, so no
            // recycled row keeps it.
            vh.redDot.setVisibility(View.GONE);
            switch (position) {
                case POSITION_STORES:
                    vh.image.setVisibility(View.VISIBLE);
                    vh.image.setImageResource(R.drawable.vector_store);
                    vh.image.getDrawable().setTint(SC.Color.PRIMARY);
                    break;
                case POSITION_SCHEDULE_CALENDAR:
                    vh.image.setVisibility(View.VISIBLE);
                    vh.image.setImageResource(R.drawable.vector_schedule);
                    vh.image.getDrawable().setTint(SC.Color.PRIMARY);
                    // Shown only while invalidateScheduleNotification has recorded that daily
                    // tasks exist.
                    if (hasScheduleNotification) vh.redDot.setVisibility(View.VISIBLE);
                    break;
                case POSITION_HISTORY_VISITS:
                    vh.image.setVisibility(View.VISIBLE);
                    vh.image.setImageResource(R.drawable.vector_history);
                    vh.image.getDrawable().setTint(SC.Color.GRAY_112);
                    break;
                case POSITION_POLLS:
                    vh.image.setVisibility(View.VISIBLE);
                    vh.image.setImageResource(R.drawable.vector_poll);
                    vh.image.getDrawable().setTint(SC.Color.GRAY_112);
                    break;
                case POSITION_DOWNLOAD:
                    vh.image.setVisibility(View.VISIBLE);
                    vh.image.setImageResource(R.drawable.vector_download);
                    vh.image.getDrawable().setTint(SC.Color.GRAY_112);
                    break;
                case POSITION_UPLOAD:
                    vh.image.setVisibility(View.VISIBLE);
                    vh.image.setImageResource(R.drawable.vector_upload);
                    vh.image.getDrawable().setTint(SC.Color.GRAY_112);
                    break;
                case POSITION_FAQ:
                case POSITION_LOGOUT:
                    vh.image.setVisibility(View.GONE);
                    break;
                case POSITION_LANG:
                    // The dr_list label for this row carries a %s marker, which is replaced by the
                    // current language name from LangHelper.
                    vh.text.setText(vh.text.getText().toString().replace("%s", LangHelper.getLangAsString(controller)));
                    vh.image.setVisibility(View.GONE);
                    break;
                case POSITION_BACK_OFFICE:
                    vh.image.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public final int getItemViewType(final int position) { return position == POSITION_HEADER ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW; }

    /**
     * Runs from the delayed post in ViewHolderRow.onClick and closes the drawer from the left
     * edge.
     */
    @Override
    public final void run() { drawer_layout.closeDrawer(Gravity.LEFT); }

    /**
     * Rechecks JobTemplate.hasDailyTasks and redraws the schedule row only when the answer differs
     * from the stored flag, so repeated calls with no change cause no rebind.
     */
    public final void invalidateScheduleNotification() {
        final boolean hasDailyTasks = JobTemplate.hasDailyTasks(controller);
        if (hasDailyTasks != hasScheduleNotification) {
            hasScheduleNotification = hasDailyTasks;
            notifyItemChanged(POSITION_SCHEDULE_CALENDAR);
        }
    }

    /**
     * Maps the current screen fragment's class to its row. A screen with no drawer row, or no
     * screen at all, sets Integer.MIN_VALUE.
     */
    public final void invalidateActivePosition() {
        // The old value is saved first so the previously highlighted row can be redrawn without
        // its highlight.
        final int previous_position = active_position;
        final FragmentScreen fs = controller.getFragmentScreen();
        if (fs instanceof StoresFragment) {
            active_position = POSITION_STORES;
        } else if (fs instanceof ScheduleCalendarFragment) {
            active_position = POSITION_SCHEDULE_CALENDAR;
        } else if (fs instanceof VisitsFragment) {
            active_position = POSITION_HISTORY_VISITS;
        } else if (fs instanceof PollsFragment) {
            active_position = POSITION_POLLS;
        } else if (fs instanceof DownloadFragment) {
            active_position = POSITION_DOWNLOAD;
        } else if (fs instanceof UploadFragment) {
            active_position = POSITION_UPLOAD;
        } else if (fs instanceof FAQFragment) {
            active_position = POSITION_FAQ;
        } else {
            active_position = Integer.MIN_VALUE;
        }
        // For example, going from the stores screen to the polls screen redraws row 1 without the
        // highlight and row 4 with it.
        if (previous_position != Integer.MIN_VALUE) notifyItemChanged(previous_position);
        notifyItemChanged(active_position);
    }

    /**
     * Handles both the row tap and the logout dialog's buttons, which is why it passes itself to
     * SA.alert for the logout confirmation.
     */
    protected final class ViewHolderRow extends RecyclerView.ViewHolder implements View.OnClickListener, DialogInterface.OnClickListener, INetworkReceiver {
        private AppCompatImageView image;
        private AppCompatTextView text;
        private View redDot;

        private ViewHolderRow(@NonNull final ViewGroup parent) {
            super(DrawerAdapter.this.controller.getInflater().inflate(R.layout.adapter_drawer_row, parent, false));
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            redDot = itemView.findViewById(R.id.red_dot);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(final View v) {
            final FragmentScreen fs = controller.getFragmentScreen();
            // The tag set in onBindViewHolder is the row's adapter position. Each screen entry
            // redirects only when that screen is not already showing, so tapping the active row
            // just closes the drawer.
            switch ((int)v.getTag()) {
                case POSITION_STORES:
                    if (!(fs instanceof StoresFragment)) controller.redirect(StoresFragment.newInstance(StoresFragment.MODE_LATEST));
                    break;
                case POSITION_SCHEDULE_CALENDAR:
                    if (!(fs instanceof ScheduleCalendarFragment)) controller.redirect(ScheduleCalendarFragment.newInstance());
                    break;
                case POSITION_HISTORY_VISITS:
                    if (!(fs instanceof VisitsFragment)) controller.redirect(VisitsFragment.newInstance(Integer.MIN_VALUE));
                    break;
                case POSITION_POLLS:
                    if (!(fs instanceof PollsFragment)) controller.redirect(PollsFragment.newInstance());
                    break;
                case POSITION_DOWNLOAD:
                    if (!(fs instanceof DownloadFragment)) controller.redirect(DownloadFragment.newInstance());
                    break;
                case POSITION_UPLOAD:
                    if (!(fs instanceof UploadFragment)) controller.redirect(UploadFragment.newInstance());
                    break;
                case POSITION_FAQ:
                    if (!(fs instanceof FAQFragment)) controller.redirect(FAQFragment.newInstance());
                    break;
                case POSITION_LOGOUT:
                    SA.alert(controller, SC.res.getString(R.string.ad_logout), this, this);
                    break;
                case POSITION_LANG:
                    // The language picker is shown over the current screen fragment, so nothing
                    // happens when there is none.
                    if (fs != null) fs.showContentFullWithTransparency(LangSelectFragment.newInstance());
                    break;
                case POSITION_BACK_OFFICE:
                    controller.openBackOffice();
                    break;
            }
            // Close the drawer shortly after the click
            new Handler().postDelayed(DrawerAdapter.this, 160);
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
            // Only the positive button logs out; any other button leaves the session as it is.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The Firebase token and company id are read here, before AppState.onLoggedOut
                    // runs at the end of this sequence; keep that call after these reads.
                    NetworkManager.sendOnce(controller.getApplication(), new ReqLogout(AppState.getFirebaseToken(controller)));
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(FirebaseService.TOPIC_UPDATE + AppState.getCompanyId(controller));
                    AppState.onLoggedOut(controller);
                    controller.replaceFirstFragment(LoginFragment.newInstance());
                    break;
            }
        }

        @Override
        public final void receive(RZResponse data) { }

        @Override
        public final void receiveError(RZResponse data) { }
    }

    private final class ViewHolderHeader extends RecyclerView.ViewHolder {
        private AppCompatImageView image;
        private AppCompatTextView name, email, version;

        private ViewHolderHeader(@NonNull final ViewGroup parent) {
            super(DrawerAdapter.this.controller.getInflater().inflate(R.layout.adapter_drawer_header, parent, false));
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            email = itemView.findViewById(R.id.email);
            version = itemView.findViewById(R.id.version);
            // Clipping to an oval outline, sized from the view's current width and height, draws
            // the header image as a circle, or as an ellipse if the view is not square.
            image.setClipToOutline(true);
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public final void getOutline(final View view, final Outline outline) { outline.setOval(0, 0, view.getWidth(), view.getHeight()); }
            });
        }
    }

    /**
     * Static and holding only the image view, so the callback keeps no reference to the adapter.
     */
    private static final class OnImageReceive implements INetworkReceiver {
        private final AppCompatImageView image_view;

        private OnImageReceive(final AppCompatImageView image_view) { this.image_view = image_view; }

        @Override
        public final void receive(RZResponse data) {
            // The response is cast to ResFile, so this receiver is meant only for file requests
            // made through NetworkFileManager.getAsync.
            final ResFile res = (ResFile)data;
            image_view.setImageBitmap(processBitmap(res.bitmap));
            // Padding is cleared so the photo fills the circular view that the logo was padded
            // inside.
            image_view.setPadding(0, 0, 0, 0);
        }

        @Override
        public final void receiveError(RZResponse data) { }

        // Scales the shorter side to 64dp, keeping the aspect ratio
        private static Bitmap processBitmap(final Bitmap bitmapOrig) {
            int width, height;
            // Worked example: a 300 by 600 source gives an aspect ratio of 0.5, so width is DP_64
            // and height is twice DP_64. A 600 by 300 source gives 2.0, so width is twice DP_64
            // and height is DP_64.
            final float aspectRatio = (float)bitmapOrig.getWidth() / bitmapOrig.getHeight();
            if (aspectRatio <= 1) {
                width = SC.DP.DP_64;
                height = (int)(SC.DP.DP_64 / aspectRatio);
            } else {
                width = (int)(SC.DP.DP_64 * aspectRatio);
                height = SC.DP.DP_64;
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapOrig, width , height, true);
            // The source bitmap is recycled here, so res.bitmap must not be used after this. A
            // bitmap already at that size comes back as it is and stays.
            if (resizedBitmap != bitmapOrig)
                bitmapOrig.recycle();
            return resizedBitmap;
        }
    }

}
