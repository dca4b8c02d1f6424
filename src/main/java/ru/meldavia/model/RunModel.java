/*
 * Gson target for the config JSON: each field is filled from the JSON key of the same name, and
 * WhatNew from the nested whatNew object.
 */
package ru.meldavia.model;

import java.util.List;

public class RunModel {

    // версии, которым обновление не нужно
    public List<String> version;
    public WhatNew whatNew;
    public String link_app;
    public boolean urgentUpdate;
    // поток канала и секунды до следующей программы
    public String link_streem;
    public long timerStartNexProgramm;

    public static class WhatNew {
        public String title_new;
        public String description_new;
        public String[] items_new;
    }
}
