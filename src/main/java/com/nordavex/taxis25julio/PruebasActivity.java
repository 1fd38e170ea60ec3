/*
 * Builds two lists of numeric strings in onCreate, removes from the first every value found in the
 * second, and logs what remains, one entry per line. The lists live in fields, and
 * getNewArrayList_1 edits alA in place, so the returned list and the field are the same object.
 */
package com.nordavex.taxis25julio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;

public class PruebasActivity extends AppCompatActivity {

    private static String TAG = "PruebasActivity";

    private ArrayList<String> alA, alB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pruebas);

        //Initialize the global vars
        alA = new ArrayList<String>();
        alB = new ArrayList<String>();

        alA.add("1");
        alA.add("2");
        alA.add("3");
        alA.add("4");
        alA.add("5");
        alA.add("6");
        alA.add("7");
        alA.add("8");
        alA.add("9");
        alA.add("10");
        alA.add("11");
        alA.add("12");
        alA.add("13");
        alA.add("14");
        alA.add("15");
        alA.add("16");
        alA.add("17");
        alA.add("18");
        alA.add("19");
        alA.add("20");

        alB.add("1");
        alB.add("3");
        alB.add("5");
        alB.add("7");
        alB.add("9");
        alB.add("18");
        alB.add("19");
        alB.add("20");

        ArrayList<String> alT = getNewArrayList_1(alA, alB);

        showAl(alT);

    }

    /**
     * Trace: alA holds "1" to "20" and alB holds 1, 3, 5, 7, 9, 18, 19, 20, so the result keeps
     * twelve values: 2, 4, 6, 8 and 10 to 17. Matching uses equals, so values are compared as
     * text.
     */
    private ArrayList<String> getNewArrayList_1(ArrayList<String> alA, ArrayList<String> alB){
        // Removes from alA every string that exists in alB
     
        for(int c = 0; c< alA.size(); c++){
            for(int i = 0; i<alB.size(); i++){
                String strA = alA.get(c);
                String strB = alB.get(i);

                if(strA.equals(strB)){
                    alA.remove(c);
                    // Recheck the element that moved into position c
                    c--;
                    // After a removal the inner scan stops, and the outer increment cancels c--,
                    // so the index is checked again.
                    break;
                }
            }
        }

        return alA;

    }

    private void showAl(ArrayList<String> alA){
        for(int c = 0; c<alA.size(); c++){
            Log.d(TAG, ""+alA.get(c));
        }
    }
}
