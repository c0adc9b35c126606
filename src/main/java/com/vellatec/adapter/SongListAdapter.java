/*
 * Binds a list of songs to rows showing title, formatted duration and a highlight. Each row gets a
 * popup menu that queues the song, adds it to a playlist or favorites, sends it to the cutter,
 * sets it as a ringtone or deletes it. The songs list is the same list handed to the ArrayAdapter
 * superclass, so edits made in the delete path become row changes once notifyDataSetChanged runs.
 * highlightSong stores an index in selectedPosition, which getView reads on every bind and delete
 * shifts to keep it on the same song. Menu actions go through MusicDatabase, PlayerPrefs,
 * MediaStoreHelper, a broadcast and PlayerService intents.
 */
package com.vellatec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellatec.database.MusicDatabase;
import com.vellatec.media.MediaStoreHelper;
import com.vellatec.media.MusicUtils;
import com.vellatec.media.PlayerPrefs;
import com.vellatec.model.LocalSongsObj;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;

import java.util.List;

import mp3.downloader.musicmobile.R;

public class SongListAdapter extends ArrayAdapter<SongsObj> {

    private int layoutRes;
    private Context context;
    private List<SongsObj> songs;
    private LayoutInflater inflater;
    private PopupMenu popupMenu;
    private PlayerPrefs prefs;
    private MusicDatabase database;
    /**
     * Compared case-insensitively with "playlist" in the delete action, and any other value makes
     * delete act on the song by its runtime type. It must not be null, since equalsIgnoreCase is
     * called on it.
     */
    private String listType;
    /**
     * Index of the highlighted row, or -1 for none. highlightSong sets it, deletes shift it, and
     * getView compares it with each position.
     */
    private int selectedPosition = -1;
    /**
     * One helper shared by the ringtone and delete actions of every row.
     */
    private MediaStoreHelper mediaStore = new MediaStoreHelper();


    /**
     * Creates one database wrapper and one prefs wrapper per adapter, and every menu action of
     * every row uses them.
     */
    public SongListAdapter(Context context, int resource, List<SongsObj> songs, String listType) {
        super(context, resource, songs);
        layoutRes = resource;
        this.songs = songs;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = new PlayerPrefs(this.context);
        database = new MusicDatabase(this.context);
        this.listType = listType;
    }

    /**
     * Finds the first row whose id equals the item's id, compared as strings, stores that index
     * and redraws. With ids [5, 9, 12] and an item of id 9, selectedPosition becomes 1. A null
     * item, or an id not in the list, keeps the old highlight and triggers no redraw.
     */
    public void highlightSong(SongsObj item)
    {
        if(item != null)
        {
            for (int iterator = 0;iterator < songs.size();iterator++)
            {
                if(String.valueOf(songs.get(iterator).getId())
                        .equalsIgnoreCase(String.valueOf(item.getId()))){
                    selectedPosition = iterator;
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Reuses a recycled row and its cached ViewHolder when the ListView supplies one, so the
     * findViewById lookups run once per inflated row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if(convertView == null)
        {
            convertView = inflater.inflate(layoutRes, parent,false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.songs_name_textView);
            holder.durationView = (TextView) convertView.findViewById(R.id.media_length_textview
            );
            holder.highlightView = convertView.findViewById(R.id.song_highlight_imageView);
            holder.menuButton = (ImageButton) convertView.findViewById(R.id.more_menu_option_image);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(songs.get(position).getTitle());
        Long duration = songs.get(position).getDuration();
        holder.durationView.setText(MusicUtils.formatTime(duration));
        // Clears the background first because a recycled row may still carry the highlight colour
        // from the position it showed before.
        holder.highlightView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        if (selectedPosition == position) {
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.song_highlight_tab));
        }

        // The listener is replaced on every bind so it captures this call's position, not the one
        // the recycled row held earlier.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("clicked at menu");
                showMenu(v,songs.get(position));
            }
        });
        return convertView;
    }

    /**
     * Builds a new popup for the tapped row, stores it in popupMenu over any earlier one, and
     * dispatches the chosen item. Handled items return true; unknown ids return false so the menu
     * treats them as unhandled.
     */
    private void showMenu(View v, final SongsObj obj)
    {
        popupMenu = new PopupMenu(context, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.songs_list,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Adds the song to the playlist whose id prefs keeps under recentIdKey, then
                    // asks PlayerService to queue it with the song in the intent. The stored id
                    // must parse as a long, or Long.parseLong throws NumberFormatException before
                    // anything is queued.
                    case R.id.action_add_to_queue:
                        database.addPlaylistMember(obj.getId(), Long.parseLong(prefs.getString(prefs.recentIdKey))
                                , obj.getDownloaded());
                        Intent queueIntent =new Intent(context,PlayerService.class);
                        queueIntent.putExtra("Key","add_to_queue");
                        queueIntent.putExtra("songLink", obj);
                        context.startService(queueIntent);
                        return true;
                    case R.id.action_add_to_playlist:
                        // Reads the playlists from the database when the item is tapped, and the
                        // dialog's row index which maps straight to adapter.getItem(which).
                        final ArrayAdapter<PlayListObj> adapter = new ArrayAdapter<PlayListObj>(context,
                                android.R.layout.simple_list_item_1,database.getPlaylists());
                        AlertDialog alert = new AlertDialog.Builder(context)
                                .setTitle("Add to Playlist")
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        database.addPlaylistMember(obj.getId(),
                                                adapter.getItem(which).getId(),
                                                obj.getDownloaded());
                                        dialog.dismiss();
                                    }
                                })
                                .setNeutralButton("Create", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closes the chooser first so only the name dialog is on
                                        // screen; the song then joins the playlist that dialog
                                        // creates.
                                        dialog.dismiss();
                                        showCreatePlaylistDialog(obj);
                                    }
                                }).create();
                        alert.show();
                        return true;

                    case R.id.action_add_favorite:
                        // Works like the queue action, but uses the favorites playlist id from
                        // prefs and starts no service.
                        database.addPlaylistMember(obj.getId(),Long.parseLong(prefs.getString(prefs.favoriteIdKey))
                                , obj.getDownloaded());
                        return true;
                    case R.id.action_trimmed_song:
                    {
                        // Hand the song over to the cutter via broadcast
                        Intent cutterIntent = new Intent("musicmusiccutter_action_for_cutter");
                        cutterIntent.putExtra("musicmusiccutter_my_cutter_service_flag", 14);
                        cutterIntent.putExtra("musicmusiccutter_cutter_song_object_flag", obj);
                        // sendBroadcast returns at once, so the item counts as handled whether or
                        // not any receiver acts on it.
                        context.sendBroadcast(cutterIntent);
                        return true;
                    }
                    case R.id.action_default_ringtone:
                        // The index which chosen in the picker passes unchanged to setAsRingtone
                        // as the ringtone type.
                        new MusicUtils().showTypePicker(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               mediaStore.setAsRingtone(context,obj,which);
                                dialog.dismiss();
                            }
                        });
                        return true;
                    case R.id.action_delete:
                        // In a playlist view delete only calls removeSongFromPlaylists. Outside
                        // one, the runtime type decides: a SoundCloudObj is deleted from the
                        // database, and a LocalSongsObj has its file deleted through
                        // MediaStoreHelper and its playlist memberships removed. Any other type
                        // gets no storage change but is still dropped from the list below.
                        if(listType.equalsIgnoreCase("playlist"))
                            database.removeSongFromPlaylists(obj.getId());
                        else if(obj instanceof SoundCloudObj) {
                            System.out.println("SoundCloudObj.....");
                            database.deleteSong((SoundCloudObj) obj);
                        }else if(obj instanceof LocalSongsObj) {
                            System.out.println("LocalSongsObj.....");
                            mediaStore.deleteSong(context, obj.getPath());
                            database.removeSongFromPlaylists(obj.getId());
                        }

                        // songs is the list handed to super, so removing from it also removes the
                        // row from the adapter. remove matches by equals and returns false if the
                        // song is no longer there. The highlight stays on the playing song: rows
                        // below the removed one move up, and a removed playing song loses it.
                        int removed = songs.indexOf(obj);
                        if (songs.remove(obj)) {
                            // With the highlight on row 4, deleting row 1 moves it to 3, deleting
                            // row 4 sets it to -1, and deleting row 6 leaves it at 4.
                            if (removed < selectedPosition) selectedPosition--;
                            else if (removed == selectedPosition) selectedPosition = -1;
                            notifyDataSetChanged();
                        } else
                            Toast.makeText(context, "Some error in deletion", Toast.LENGTH_SHORT).show();

                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Asks for a new playlist name. Ok with a name that is blank after trimming does nothing;
     * otherwise it inserts the playlist and adds the song to it under the id that insertPlaylist
     * returns.
     */
    private void showCreatePlaylistDialog(final SongsObj obj) {
        final EditText textfield = new EditText(context);
        textfield.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle("Create Playlist")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String txt = textfield.getText().toString().trim();
                        if (txt.length() > 0) {
                            long playlistId = database.insertPlaylist(txt);
                            database.addPlaylistMember(obj.getId(), playlistId, obj.getDownloaded());
                            dialog.dismiss();
                        }
                    }

                }).create();

        // The field is set on the built dialog with spacing of 10, 1, 10 and 10 pixels on the
        // left, top, right and bottom.
        alert.setView(textfield, 10, 1, 10, 10);
        alert.show();
    }

    /**
     * Serves as a cache to store references to children views
     * of each item in the list
     */
    private static class ViewHolder {
        private TextView titleView;
        private TextView durationView;
        private View highlightView;
        private ImageButton menuButton;
    }


}
