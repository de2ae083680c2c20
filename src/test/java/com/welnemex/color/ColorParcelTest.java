/*
 * Round-trips colour types through a Parcel with each type's CREATOR, and through toMap, Gson and
 * the create factories. Each result is compared by toString, by equals, or for RGB by its XYZ.
 * ColorScan is checked the same way, including its batched Lab list.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Colours through their Parcel CREATORs and through toMap / JSON. */
@RunWith(RobolectricTestRunner.class)
public class ColorParcelTest {

    private static <T extends Parcelable> T viaParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start so the CREATOR reads what writeToParcel wrote. recycle hands the
        // parcel back once the copy is made.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void s15_coloursSurviveParcelsMapsAndJson() {
        Lab lab = new Lab(41.5, -12.25, 30.75, Illuminants.F11, Observer.TEN_DEGREE);
        assertEquals(lab.toString(), viaParcel(lab, Lab.CREATOR).toString());
        // The Lab goes to LCH, through the LCH parcel and back to Lab, and must print the same as
        // the original.
        assertEquals(lab.toString(), viaParcel(lab.toLCH(), LCH.CREATOR).toLAB().toString());
        Luv luv = lab.toXYZ().toLUV();
        assertEquals(luv, viaParcel(luv, Luv.CREATOR));
        XYZ xyz = lab.toXYZ();
        assertEquals(xyz, viaParcel(xyz, XYZ.CREATOR));
        RGB rgb = new RGB(0.2, 0.4, 0.8, Illuminants.C, Observer.TEN_DEGREE, RGB.RgbProfile.sRGB);
        // RGB is compared through its XYZ after the round trip, not by equals on the RGB objects.
        assertEquals(rgb.toXYZ(), viaParcel(rgb, RGB.CREATOR).toXYZ());

        Gson gson = new Gson();
        String json = gson.toJson(lab.toMap());
        // Gson reads the JSON back as a Map with its numbers as doubles. LabColor.create must
        // rebuild the same Lab from that map.
        assertEquals(lab.toString(), LabColor.create(gson.fromJson(json, Map.class)).toString());
        assertEquals(lab.toString(), new Lab(gson.fromJson(json, JsonObject.class)).toString());

        Map<String, Object> batched = new HashMap<>();
        batched.put("batch", "7");
        batched.put("lab", lab.toMap());
        // The batch and its nested lab map also pass through JSON before BatchedLabColor.create
        // reads them.
        BatchedLabColor batchedColor = BatchedLabColor.create(gson.fromJson(gson.toJson(batched), Map.class));
        assertEquals("7", batchedColor.getBatch());
        assertEquals(lab.toString(), batchedColor.toLab(Illuminants.F11).toString());
    }

    @Test
    public void s15_colourScanSurvivesToMapAndCreate() {
        Gson gson = new Gson();
        Lab lab = new Lab(52.0, 8.5, -20.25, Illuminants.D50, Observer.TWO_DEGREE);
        Map<String, Object> batched = new HashMap<>();
        batched.put("batch", "12");
        batched.put("lab", lab.toMap());
        Map<String, Object> json = new HashMap<>();
        json.put("batch", "12");
        json.put("serial", "A1B2");
        json.put("raw_color", new double[] {0.25, 0.5, 0.75});
        json.put("adjusted_lab", lab.toMap());
        json.put("adjusted_lab_10_degree", lab.toMap());
        json.put("batched_labs", new Object[] {batched});

        // Two passes: create from the hand-built JSON, then toMap, JSON again and create once
        // more. Whatever toMap writes must be readable by create.
        ColorScan scan = ColorScan.create(gson.toJson(ColorScan.create(gson.toJson(json)).toMap()));

        assertEquals(lab.toString(), scan.getAdjustedLabColor().toString());
        BatchedLabColor batchedLab = (BatchedLabColor) scan.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0);
        assertEquals("12", batchedLab.getBatch());
        assertEquals(lab.toString(), batchedLab.toLab(Illuminants.D50).toString());
    }
}
