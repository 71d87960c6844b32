package com.ixlerex.cosnier.pbn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.ixlerex.cosnier.pbn.helpers.ImageUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the saved projects in memory. They are persisted as one JSON array under the "projects"
 * preference key.
 */
public class ProjectManager {
    private ArrayList<Project> projects = new ArrayList<>();
    private boolean loaded = false;

    /**
     * Returns the project corresponding to the given index.
     *
     * @param index The index of the project
     * @return The project at the given index
     */
    Project getProject(int index) {
        return projects.get(index);
    }

    /**
     * Clear all projects. This does not delete the preferences!
     */
    public void clear() {
        projects.clear();
    }

    /**
     * Loads the projects from the preferences
     *
     * @param context Is used to open the preferences.
     */
    public void load(Context context) {
        // The list is emptied first because parseProjects only adds, so repeated loads do not
        // duplicate entries.
        clear();
        SharedPreferences prefs = ImageUtils.getPreferences(context);
        String jsonString = prefs.getString("projects", "[]");
        parseProjects(jsonString);
        // save is a no-op until this flag is set. A manager that never loaded cannot wipe the
        // stored projects.
        loaded = true;
    }

    /**
     * Add the given project
     */
    void add(Project project) {
        projects.add(project);
    }

    /**
     * Parse the given JSON string and add all its projects, skipping duplicates
     */
    void parseProjects(String jsonString) {
        // The map keys on hashCode only. A project whose hash matches an earlier entry in the same
        // string is skipped, even if its content differs.
        SparseArray<Project> map = new SparseArray<>();
        try {
            JSONArray arrayJson = (JSONArray) new JSONTokener(jsonString).nextValue();
            for (int i = 0; i < arrayJson.length(); i++) {
                Project project = new Project();
                // Each entry starts from a fresh Project, so keys absent from the JSON take the
                // constructor defaults.
                project.fromJson((JSONObject) arrayJson.get(i));
                int key = project.hashCode();
                if (map.get(key) == null) {
                    map.put(key, project);
                    projects.add(project);
                } else {
                    Log.d("ProjectManager", "Project duplicated!");
                }
            }
        } catch (JSONException e) {
            // Projects parsed before a JSON error stay in the list. Parsing stops at the error.
            e.printStackTrace();
        }
    }

    /**
     * @return Returns a JSON string with all the projects.
     */
    String toJsonString() {
        JSONArray arrayJson = new JSONArray();
        for (int i = 0; i < projects.size(); i++) {
            arrayJson.put(projects.get(i).toJson());
        }
        String string;
        try {
            // Indented by one space. If indenting fails, the compact form is saved instead.
            string = arrayJson.toString(1);
        } catch (JSONException e) {
            string = arrayJson.toString();
        }
        return string;
    }

    /**
     * Remove a project corresponding to the given curIndex
     */
    void removeProject(int curIndex) {
        // Removal shifts later projects down, so any index held for them becomes stale.
        projects.remove(curIndex);
    }

    /**
     * Saves all projects
     *
     * @param context Is used to save the preferences.
     */
    public void save(Context context) {
        // Guards against saving an empty, never-loaded list over the stored projects.
        if (!loaded) {
            return;
        }
        String jsonString = toJsonString();
        SharedPreferences prefs = ImageUtils.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("projects", jsonString);
        editor.apply();
    }

    /**
     * @return getCount Returns the number of projects.
     */
    int getCount() {
        return projects.size();
    }

    /**
     * clear the projects
     */
    void clearProjects() {
        projects.clear();
    }


}
