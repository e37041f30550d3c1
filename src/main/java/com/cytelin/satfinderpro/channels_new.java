/*
 * Shows three fixed web sources in a list and opens the tapped entry's "http" address in an
 * external viewer through an ACTION_VIEW intent. onCreate builds the adapter on the static sources
 * list before calling loadSources, which refills that list and notifies the adapter, so the
 * adapter must exist first. Each row shows the "name" and "link" values, while a tap opens the
 * "http" value, which differs from "link" in the first entry.
 */
package com.cytelin.satfinderpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class channels_new extends AppCompatActivity {
    ListView listView;
    SimpleAdapter adapter;
    static final ArrayList<HashMap<String, String>> sources = new ArrayList<>();

    void loadSources() {
        // Clearing first keeps repeated onCreate calls from adding duplicate rows, since the list
        // is static and outlives the activity.
        sources.clear();

        HashMap kingOfSat = new HashMap();
        kingOfSat.put("name", "KingOfSat");
        kingOfSat.put("link", "https://kingofsat.net/");
        kingOfSat.put("http", "https://pl.kingofsat.net/satellites.php");
        sources.add(kingOfSat);

        HashMap satbeams = new HashMap();
        satbeams.put("name", "Satbeams");
        satbeams.put("link", "https://www.satbeams.com/");
        satbeams.put("http", "https://www.satbeams.com/");
        sources.add(satbeams);

        HashMap lyngSat = new HashMap();
        lyngSat.put("name", "LyngSat");
        lyngSat.put("link", "https://www.lyngsat.com/");
        lyngSat.put("http", "https://www.lyngsat.com/");
        sources.add(lyngSat);

        // The adapter already holds this list, so a change notification is enough to show the new
        // rows.
        adapter.notifyDataSetChanged();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.channels_new);
        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens the "http" value, not the "link" value shown in the row.
                String url = (String) ((Map) adapterView.getItemAtPosition(position)).get("http");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                channels_new.this.startActivity(intent);
            }
        });
        // The adapter wraps the sources list itself, which loadSources fills right after.
        this.adapter = new SimpleAdapter(this, this.sources, R.layout.wiesz_listy, new String[]{"name", "link"}, new int[]{R.id.text1, R.id.text2});
        this.listView.setAdapter(this.adapter);
        loadSources();
    }
}
