/*
 * Shows a task folder's vocabulary list once storage is ready, a "path" extra was passed and the
 * folder's info.json marks it as a vocabulary list. If any check fails, the error screen opens and
 * the activity finishes. The list's first row is a header, so a click on a later row maps to
 * adapter item position minus one and plays that word's sound, cutting off the previous one. Back
 * opens the menu above the folder.
 */
package com.obnolio.luek.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnolio.luek.adapter.VocabularyAdapter;
import com.obnolio.luek.appw.R;
import com.obnolio.luek.model.Info;
import com.obnolio.luek.model.Vocabulary;
import com.obnolio.luek.support.ActivityHelper;

import luek.yins.updater.support.Config;

/**
 * Lists the vocabularies of a task folder (controller type 6). Tapping a word plays its sound,
 * tapping a column header sorts by that language.
 */
public class VocabularyActivity extends SoundPoolActivity {

    private String relPath;

    private VocabularyAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each failed check shows the error screen, then finish and return keep the rest of
        // onCreate from running.
        if (!sdReady) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title,
                    R.string.err_sd, getClass().getName() + "\n");
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("path")) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title,
                    R.string.err_callparammissing, getClass().getName() + "\n");
            finish();
            return;
        }
        relPath = extras.getString("path");
        // The info file is found by hashing its content path; relPath "pkg/task" gives
        // "tasks/pkg/task/info.json".
        Info jsonInfo = new Info(Config.STORAGE_ROOT
                + helper.hashForLocalPath("tasks/" + relPath + "/info.json"));
        // Only controller type 6 is a vocabulary list.
        if (jsonInfo.isEmpty() || jsonInfo.getControllerType() != 6) {
            ActivityHelper.fireErrorIntent(this, R.string.err_title,
                    R.string.err_callparaminconsistent, getClass().getName() + "\n" + relPath);
            finish();
            return;
        }

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        setTitle(jsonInfo.getTitle());

        adapter = new VocabularyAdapter(this, R.layout.vocabulary_list_item, relPath,
                jsonInfo.getVocabularyArrayList());

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // row 0 is the header, its column images sort the list themselves
                if (position == 0) return;
                Vocabulary vocabulary = adapter.getItem(position - 1);
                // the sound path is relative to the task folder and has no extension
                if (vocabulary.getSoundPath() != null) {
                    // relPath and the sound path are joined with no separator added, and true
                    // stops a word that is still playing.
                    playSound("tasks/" + relPath + vocabulary.getSoundPath(), true);
                }
            }
        });
        setContentView(listView);
    }

    @Override
    public void onBackPressed() {
        // With fromBack the menu path is cut to its parent folder, so relPath "pkg/task" opens the
        // menu of "pkg/".
        ActivityHelper.fireMenuIntent(relPath, this, true, helper);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The reverse of the slide-in transition used in onCreate.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
