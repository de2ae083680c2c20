package com.welnemex.util.zip;

import java.io.File;
import java.util.ArrayList;

final class ZipFileNodeList extends ArrayList<ZipFileNode>{
    /**
     * The output folder of the single node in this list.
     */
    final File file;

    ZipFileNodeList(File file){
        super();
        this.file = file;
        // A single unfiltered node, so find returns it for every entry.
        add(new ZipFileNode("", this.file));
    }

}
