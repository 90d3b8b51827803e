package de.syvorix.radio;

import com.google.gson.reflect.TypeToken;

import de.syvorix.radio.api.model.Station;

import java.util.ArrayList;

/**
 * Gson type token for ArrayList<Station>; it only stores the given AppConfig.
 */
class StationListType extends TypeToken<ArrayList<Station>> {
  final AppConfig appConfig;

  StationListType(AppConfig appConfig) {
    this.appConfig = appConfig;
  }
}
