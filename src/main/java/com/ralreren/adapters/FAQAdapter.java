/*
 * Lists help topics, each with a tinted icon and a help page address, and tapping a row opens that
 * page in a Custom Tab. The constructor builds three parallel arrays indexed by row position.
 * Binding stores the row's address in the item view's tag, and the click handler reads it back
 * from there.
 */
package com.ralreren.adapters;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.utilities.SC;

public final class FAQAdapter extends RecyclerView.Adapter<FAQAdapter.ViewHolder> {

    private final Controller controller;
    private final String[] names, urls;
    private final int[] img_res;

    public FAQAdapter(final Controller controller) {
        this.controller = controller;
        names = SC.res.getStringArray(R.array.faq_list);
        // img_res and urls are sized from faq_list, but only indices 0 to 6 are written. The array
        // therefore needs at least seven entries, or the constructor throws
        // ArrayIndexOutOfBoundsException.
        img_res = new int[names.length];
        img_res[0] = R.drawable.vector_android;
        img_res[1] = R.drawable.vector_download;
        img_res[2] = R.drawable.vector_upload;
        img_res[3] = R.drawable.vector_store;
        img_res[4] = R.drawable.vector_poll;
        img_res[5] = R.drawable.vector_directions;
        img_res[6] = R.drawable.vector_history;
        urls = new String[names.length];
        urls[0] = "https://faq.example/question/проверка-на-текущата-версия-на-app/";
        urls[1] = "https://faq.example/question/oбновяване-на-информацията-от-бек-офис/";
        urls[2] = "https://faq.example/question/изпращане-на-информацията-от-бек-офис/";
        urls[3] = "https://faq.example/question/как-да-направим-посещение-с-app/";
        urls[4] = "https://faq.example/question/назначени-анкети-и-форми-за-попълване/";
        urls[5] = "https://faq.example/question/навигация-до-обект/";
        urls[6] = "https://faq.example/question/история-на-посещенията/";
    }

    @Override
    public final int getItemCount() { return names.length; }

    @NonNull
    @Override
    public final ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) { return new ViewHolder(parent); }

    @Override
    public final void onBindViewHolder(@NonNull final ViewHolder vh, final int position) {
        // A fresh copy of the drawable is made and mutated so that setTint changes only this copy.
        // The drawable state shared with other users of the same resource, such as the drawer
        // icons, stays untouched.
        final Drawable drawable = SC.res.getDrawable(img_res[position]).getConstantState().newDrawable().mutate();
        drawable.setTint(SC.Color.PRIMARY);
        vh.name.setText(names[position]);
        vh.img.setImageDrawable(drawable);
        // The URL travels in the tag, so the click handler needs no position lookup.
        vh.itemView.setTag(urls[position]);
    }

    protected final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatImageView img;
        private AppCompatTextView name;

        private ViewHolder(@NonNull final ViewGroup parent) {
            super(FAQAdapter.this.controller.getInflater().inflate(R.layout.adapter_faq, parent, false));
            img = itemView.findViewById(R.id.img);
            name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(final View v) {
            final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // The toolbar uses the primary color and shows the page title; launchUrl needs the
            // row's context to start the tab.
            builder.setToolbarColor(SC.Color.PRIMARY);
            builder.setShowTitle(true);
            builder.build().launchUrl(itemView.getContext(), Uri.parse((String)v.getTag()));
        }
    }

}
