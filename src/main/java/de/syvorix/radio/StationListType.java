package de.syvorix.radio;

import com.google.gson.reflect.TypeToken;

import de.syvorix.radio.api.model.Station;

import java.util.ArrayList;

/**
 * Gson type token for ArrayList<Station>.
 */
class StationListType extends TypeToken<ArrayList<Station>> {
}
