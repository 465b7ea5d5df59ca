package com.renmerel.protools;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Start of the recipe browser: a NavHostFragment whose graph (res/xml/nav_graph.xml) opens on the
 * tabs and leads to the recipe detail.
 */
public class RecipeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The nav graph in this layout supplies every screen, so nothing else is set up here.
        setContentView(R.layout.activity_recipe);
    }
}
