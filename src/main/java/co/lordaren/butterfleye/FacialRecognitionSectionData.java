package co.lordaren.butterfleye;

import java.util.ArrayList;

/**
 * One section of the faces screen: its header and its faces.
 */
public class FacialRecognitionSectionData {
    private String headerTitle = "";
    private ArrayList<FacialRecognitionItem> allItemsInSection;

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public ArrayList<FacialRecognitionItem> getAllItemsInSection() {
        return allItemsInSection;
    }

    public void setAllItemsInSection(ArrayList<FacialRecognitionItem> allItemsInSection) {
        this.allItemsInSection = allItemsInSection;
    }
}
