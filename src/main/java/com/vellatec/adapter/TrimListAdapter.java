/*
 * Shows trimmed songs as rows with title, formatted duration and a highlight. Each row gets a
 * popup menu to queue the trim, add it to a playlist, set it as a ringtone, rename it or delete
 * it. The songs list is shared with the ArrayAdapter superclass, so edits in the delete and rename
 * paths change the rows once notifyDataSetChanged runs, and this class also logs each refresh.
 * highlightSong sets highlightedPosition, getView reads it on each bind, and delete shifts it.
 * Rename moves the trim's file through StorageHelper before updating the database and the row, and
 * queueing reuses a single PlayerService intent.
 */
package com.vellatec.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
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
import com.vellatec.media.StorageHelper;
import com.vellatec.model.PlayListObj;
import com.vellatec.model.SongsObj;
import com.vellatec.model.SoundCloudObj;
import com.vellatec.service.PlayerService;

import java.io.File;
import java.util.ArrayList;

import mp3.downloader.musicmobile.R;

/**
 * Adapter for the list of trimmed songs. Delete casts items to SoundCloudObj, so a row of another
 * SongsObj type throws ClassCastException there. Playlist additions always pass type 1
 * instead of the song's own type.
 */
public class TrimListAdapter extends ArrayAdapter<SongsObj> {
    private int layoutRes;
    private Context context;
    private ArrayList<SongsObj> songs;
    private LayoutInflater inflater;
    private PopupMenu popupMenu;
    private PlayerPrefs prefs;
    private MusicDatabase database;
    private StorageHelper storage;
    /**
     * One intent reused by every queue action. Each use overwrites its Key and songLink extras
     * before startService, so it carries the latest song.
     */
    private Intent playerIntent;
    /**
     * Row index of the highlight; -1 means no row is highlighted.
     */
    private int highlightedPosition = -1;
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String tag = this.getClass().getSimpleName();

    /**
     * Creates the database, prefs, storage helper and player intent once, and every row's menu
     * shares them.
     */
    public TrimListAdapter(Context context, int resource, ArrayList<SongsObj> songs) {
        super(context, resource, songs);
        layoutRes = resource;
        this.songs = songs;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = new PlayerPrefs(this.context);
        database = new MusicDatabase(this.context);
        playerIntent =new Intent(this.context,PlayerService.class);
        storage = new StorageHelper(context);
    }

    /**
     * Matches the same way as the song list: the first row whose id string equals the item's id
     * wins. For example, ids [3, 7, 7] and id 7 give index 1. A null item or an unknown id keeps
     * the current highlight and skips the redraw.
     */
    public void highlightSong(SoundCloudObj item)
    {
        if(item != null)
        {
            for (int iterator = 0;iterator < songs.size();iterator++)
            {
                if(String.valueOf(songs.get(iterator).getId())
                        .equalsIgnoreCase(String.valueOf(item.getId()))){
                    highlightedPosition = iterator;
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Inflates the row and caches its child views only when no recycled row is given; otherwise it
     * reads the cached views back from the row's tag.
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
        // Resets to transparent first, since a recycled row may still show the highlight of the
        // position it held before.
        holder.highlightView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        if (highlightedPosition == position) {
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.song_highlight_tab));
        }

        // Passes the bound position along with the song, because rename puts the renamed object
        // back at that index.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v,songs.get(position), position);
            }
        });
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.w(tag, "notifyDataSetChanged called...");
    }

    /**
     * Inflates the trim menu into a new popup on each tap and dispatches by item id. Handled items
     * return true, and any other id returns false.
     */
    private void showMenu(View v,final SongsObj songsObj,final int position)
    {
        popupMenu = new PopupMenu(context, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.trim_list,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_add_to_queue:
                        // Adds the trim to the recent playlist, whose id from prefs must parse as
                        // a long. Then it starts PlayerService with the add_to_queue key and the
                        // trim as songLink.
                        database.addPlaylistMember(songsObj.getId(), Long.parseLong(prefs.getString(prefs.recentIdKey))
                                ,1);
                        playerIntent.putExtra("Key","add_to_queue");
                        playerIntent.putExtra("songLink",songsObj);
                        context.startService(playerIntent);
                        return true;
                    case R.id.action_add_to_playlist:
                        // The playlist list is read from the database when the item is tapped, so
                        // which indexes into that fresh list.
                        final ArrayAdapter<PlayListObj> adapter = new ArrayAdapter<PlayListObj>(context,
                                android.R.layout.simple_list_item_1,database.getPlaylists());
                        AlertDialog alert = new AlertDialog.Builder(context)
                                .setTitle("Add to Playlist")
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        database.addPlaylistMember(songsObj.getId(),
                                                adapter.getItem(which).getId(),
                                                1);
                                        dialog.dismiss();
                                    }
                                })
                                .setNeutralButton("Create", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closes the chooser before the name dialog opens; the
                                        // trim then joins the playlist that dialog creates.
                                        dialog.dismiss();
                                        showCreatePlaylistDialog(songsObj);
                                    }
                                }).create();
                        alert.show();
                        return true;
                    case R.id.action_default_ringtone:
                        new MusicUtils().showTypePicker(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new MediaStoreHelper is made for each pick, and the picker
                                // index which passes through as the ringtone type.
                                MediaStoreHelper mediaStore =new MediaStoreHelper();
                                mediaStore.setAsRingtone(context,songsObj,which);
                                dialog.dismiss();
                            }
                        });
                        return true;
                    case R.id.action_rename:
                        showRenameDialog(songsObj, position);
                        return true;
                    case R.id.action_delete:
                        // The record is removed from the database before the row leaves the list,
                        // whether or not the list removal then succeeds.
                        database.deleteSong((SoundCloudObj) songsObj);
                        // songs is the adapter's backing list, so a successful remove drops the
                        // row. remove returns false if the song is already gone. The highlight
                        // stays on the playing song: rows below move up, a removed one loses it.
                        int removed = songs.indexOf(songsObj);
                        if(songs.remove(songsObj)) {
                            // With the highlight at 2, removing row 0 moves it to 1, removing row
                            // 2 sets it to -1, and removing row 5 leaves it at 2.
                            if (removed < highlightedPosition) highlightedPosition--;
                            else if (removed == highlightedPosition) highlightedPosition = -1;
                            notifyDataSetChanged();
                        } else
                            Toast.makeText(context,"Some error in deletion",Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Same flow as in the song list: a name that is blank after trimming does nothing. Otherwise
     * the new playlist's id from insertPlaylist receives the trim.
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
                            database.addPlaylistMember(obj.getId(), playlistId,1);
                            dialog.dismiss();
                        }
                    }

                }).create();

        // Sets the field on the built dialog with 10, 1, 10 and 10 pixels of spacing on the left,
        // top, right and bottom.
        alert.setView(textfield, 10, 1, 10, 10);
        alert.show();
    }

    /**
     * Prefills the field with the current title. On Ok with a non-blank name, it moves the trim
     * file named after the old title to the one named after the new title, then updates the
     * database and the row.
     */
    private void showRenameDialog(final SongsObj obj,final int position) {
        final EditText textfield = new EditText(context);
        textfield.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        textfield.setText(obj.getTitle());
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle("Rename")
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
                            File from = storage.getTrimFile(obj.getTitle());
                            File to = storage.getTrimFile(txt);
                            // If no file exists under the old title, only the database entry and
                            // the list row are renamed. A move that fails, or would replace
                            // another trim's file, renames nothing.
                            if(from.exists() && ((!to.equals(from) && to.exists()) || !from.renameTo(to))) {
                                Toast.makeText(context,"Rename failed",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The result of renameSong is only logged, at error level; the row is
                            // updated whatever it returns.
                            Log.e(tag, database.renameSong(obj.getId(),txt)+"");
                            // The same object is taken out at its bound index, retitled and put
                            // back at that index, so the row keeps its place and any highlight
                            // index still points at it.
                            songs.remove(position);
                            obj.setTitle(txt);
                            songs.add(position, obj);
                            notifyDataSetChanged();
                        }
                    }

                }).create();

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
