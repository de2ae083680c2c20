/*
 * Turns a Product's plain and spectral colors into nested maps of strings, numbers and lists, with
 * one map per color component. toColorMaps first groups the colors by component index. It then
 * fills each component's map from its "adjusted" color and builds an "mcs" list with one map per
 * other batch. Batches of model "11.0" are joined to a spectral color of the same batch and index,
 * and they gain Lab values for every illuminant and both observers. The JsonArray helpers read
 * Gson number arrays into primitive arrays.
 */
package com.welnemex.util.colormap;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SpectralProductColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

public class ProductColorMapper {

    public ProductColorMapper() {
    }

    /**
     * Returns one map per distinct component index, ordered by ascending index because SparseArray
     * keeps its keys sorted. An empty product gives an empty list.
     */
    public static List<Map<String, Object>> toColorMaps(Product product) {
        List<Map<String, Object>> maps = new ArrayList<>();

        // Maps each component index to all colors, plain and spectral, that carry that index.
        SparseArray<List<ProductColor>> comps = new SparseArray<>();

        List<ProductColor> colors = product.getProductColors();
        List<SpectralProductColor> spectrum = product.getSpectralColors();

        for (ProductColor productColor : colors) {
            List<ProductColor> matchingComponents = comps.get(productColor.getIndex());

            if (matchingComponents == null) {
                matchingComponents = new ArrayList<>();
                comps.put(productColor.getIndex(), matchingComponents);
            }

            matchingComponents.add(productColor);
        }

        // Spectral colors join the same groups after the plain ones, so within a group a plain
        // color always comes before a spectral one. That order decides which color survives a
        // batch-name clash below.
        for (SpectralProductColor productColor : spectrum) {
            List<ProductColor> matchingComponents = comps.get(productColor.getIndex());

            if (matchingComponents == null) {
                matchingComponents = new ArrayList<>();
                comps.put(productColor.getIndex(), matchingComponents);
            }

            matchingComponents.add(productColor);
        }

        for (int i = 0; i < comps.size(); i++) {
            List<ProductColor> colorComponents = comps.valueAt(i);
            Stream<ProductColor> colorStream = StreamSupport.stream(colorComponents);

            Map<String, Object> colorMap = new HashMap<>();
            maps.add(colorMap);

            // If a group holds several "adjusted" colors, each later one overwrites the keys. If
            // it holds none, the map has no "comp", "hex", "name" or "lab" keys.
            for (ProductColor color : colorComponents) {
                if (color.getBatch().equals("adjusted")) {
                    colorMap.put("comp", color.getPercentageMakeup());
                    colorMap.put("hex", color.toHex());
                    colorMap.put("name", color.getName());
                    colorMap.put("lab", color.getAdjustedLabColor().toMap());
                    continue;
                }
            }

            List<Map<String, Object>> mcsList = new ArrayList<>();
            // "mcs" is put on every component map, but it stays empty when the group holds a
            // single color.
            colorMap.put("mcs", mcsList);

            if (colorComponents.size() > 1) {
                // Where two colors of one component share a batch name, the first one listed is kept.
                Map<String, ProductColor> batches = colorStream
                        .collect(Collectors.toMap(ProductColorMapper::batchOf, Functions.identity(), (first, second) -> first));

                // Collectors.toMap makes no promise about the map type, so "mcs" entries need not
                // follow the order of the input colors.
                for (Map.Entry<String, ProductColor> entry : batches.entrySet()) {
                    String batch = entry.getKey();

                    // The adjusted color was already written to the top level of the component
                    // map.
                    if (batch.equals("adjusted")) {
                        continue;
                    }

                    Map<String, Object> batchColorMap = new HashMap<>();

                    // Only model "11.0" batches reach the spectral lookup; others go to "mcs" with their Lab.
                    if (!entry.getValue().getModel().equals("11.0")) {
                        List<BatchedLabColor> batchedLabColor = entry.getValue().getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);
                        // Only the first Lab value returned for D50 and the two-degree observer is
                        // used.
                        BatchedLabColor lab = batchedLabColor.get(0);

                        batchColorMap.put("lab", lab.toLab(Illuminants.D50).toMap());
                        batchColorMap.put("batch", batch);
                        batchColorMap.put("model", entry.getValue().getModel());
                        mcsList.add(batchColorMap);
                        continue;
                    }

                    // The spectral color is looked up in the product's whole spectral list,
                    // matching both batch and index, and the first match wins.
                    Optional<SpectralProductColor> spectral = StreamSupport.stream(spectrum)
                            .filter(c -> matchesSpectral(batch, entry, c))
                            .findFirst();

                    // A model "11.0" batch without a matching spectral color is left out of "mcs"
                    // entirely.
                    if (spectral.isEmpty()) {
                        continue;
                    }

                    batchColorMap.put("batch", batch);
                    batchColorMap.put("model", spectral.get().getModel());
                    batchColorMap.put("lab", spectral.get().getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).toLab(Illuminants.D50).toMap());

                    // For each illuminant, the list gets that illuminant's two-degree Labs
                    // followed by its ten-degree Labs. The ordered collect keeps illuminants in
                    // the order of Illuminants.values(), even though the stream is parallel.
                    List<Map<String, Object>> labs = StreamSupport.parallelStream(Arrays.asList(Illuminants.values()))
                            .map(illuminant -> labsForIlluminant(spectral, illuminant))
                            .collect(ArrayList::new, List::addAll, List::addAll);

                    batchColorMap.put("spectrum_labs", labs);
                    batchColorMap.put("spectrum", spectral.get().toMap());

                    mcsList.add(batchColorMap);
                }
            }
        }

        return maps;
    }

    /**
     * Gets all Labs of the spectral color under one illuminant, two-degree then ten-degree, each
     * converted with toLab under that same illuminant. The caller passes an Optional it has
     * already checked is present.
     */
    private static List<Map<String, Object>> labsForIlluminant(Optional<SpectralProductColor> spectral,
                                                               Illuminants illuminant) {
        List<BatchedLabColor> spectrums = spectral.get().getBatchedLabColors(illuminant, Observer.TWO_DEGREE);
        // The ten-degree values are appended to the list returned by the two-degree call.
        spectrums.addAll(spectral.get().getBatchedLabColors(illuminant, Observer.TEN_DEGREE));

        List<Map<String, Object>> result = new ArrayList<>();

        for (BatchedLabColor spectralLab : spectrums) {
            result.add(spectralLab.toLab(illuminant).toMap());
        }

        return result;
    }

    /**
     * Checks whether the spectral color has the given batch and the entry's component index.
     *
     * @param batch   the batch number of interest
     * @param entry   the entry with non-spectral data
     * @param spectralColor the spectral data
     * @return true if the spectral color matches
     */
    private static boolean matchesSpectral(String batch, Map.Entry<String, ProductColor> entry, SpectralProductColor spectralColor) {
        return spectralColor.getBatch().equals(batch) && spectralColor.getIndex() == entry.getValue().getIndex();
    }

    private static String batchOf(ProductColor c) {
        return c.getBatch();
    }

    /**
     * Each element is read with Gson's getAsDouble, so an element that cannot be read as a number
     * makes the call throw. An empty array gives an empty result.
     */
    public static double[] toDoubleArray(JsonArray array) {
        double[] result = new double[array.size()];

        for (int i = 0; i < array.size(); i++) {
            result[i] = array.get(i).getAsDouble();
        }

        return result;
    }

    public static float[] toFloatArray(JsonArray array) {
        float[] result = new float[array.size()];

        for (int i = 0; i < array.size(); i++) {
            result[i] = array.get(i).getAsFloat();
        }

        return result;
    }
}
