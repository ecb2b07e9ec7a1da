/*
 * Rebuilds one string for a Repo value from Signature.txt joined with Key's text. The joined text
 * is cut at "zu" markers into four sections: an order list, data in 256-character blocks, a table
 * of two-character tokens and a list of lengths. The blocks are put back in order, the lengths
 * become offsets that pick the slice for res.ordinal(), and each token in that slice maps to one
 * character before the result is reversed.
 */
package bazz.encrypt;

import solraria.fsxremote.Repo;
import solraria.fsxremote.Signature;

import java.util.ArrayList;
import java.util.Collections;

public class Decrypt {
    public static String get(Repo res)
    {
        String v = Signature.txt + new Key().get();
        ArrayList<Integer> sep_pos = new ArrayList<>();

        String k = "zu";
        for (int index = v.indexOf(k);
             index >= 0;
             index = v.indexOf(k, index + 1))
        {
            sep_pos.add(index);
        }
        for(int i=0;i<sep_pos.size();i++)
        {
           if((sep_pos.get(i)&1)!=0) sep_pos.remove(i);
        }
        String parts, data, pairs, lens;
        parts=v.substring(0,sep_pos.get(0));
        data = v.substring(sep_pos.get(0)+2,sep_pos.get(1));
        pairs = v.substring(sep_pos.get(1)+2,sep_pos.get(2));
        lens = v.substring(sep_pos.get(2)+2);

        ArrayList<String> pair = new ArrayList<>();
        for(int i=0;i < pairs.length(); i+=2)
            pair.add(pairs.substring(i,i+2));

        ArrayList<Integer> p = new ArrayList<>();
        // Each number is a run of tokens; a token's table index minus 16 is appended as text, and
        // table entry 14 separates the numbers.
        for (String i: parts.split(pair.get(14)))
        {
            String intstr = "";
            for(int j=0; j < i.length(); j+=2)
                intstr+=(pair.indexOf(i.substring(j,j+2))-16);
            p.add(Integer.parseInt(intstr));
        }

        ArrayList<Integer> l = new ArrayList<>();
        for (String i: lens.split(pair.get(14)))
        {
            String intstr = "";
            for(int j=0; j < i.length(); j+=2)
                intstr+=(pair.indexOf(i.substring(j,j+2))-16);
            l.add(Integer.parseInt(intstr));
        }
        String[] d = new String[p.size()];
        for(int i=0;i < p.size();i++)
            d[p.get(i)-1]=data.substring(i*256,(i+1)*256);
        String rec = "";
        for (String d0: d) rec+=d0;
        l.add(0);
        Collections.reverse(l);
        // Lengths are reversed and summed into offsets, e.g. [3,5] becomes [0,5,3] and then
        // [0,5,8], so ordinal 1 takes characters 10 to 16.
        for(int i=1;i< l.size();i++)
        {
            int intValue = l.get(i);
            l.set(i,l.get(i-1)+intValue);
        }
        Integer resOrdinal = res.ordinal();
        String target=rec.substring(l.get(resOrdinal)*2,l.get(resOrdinal+1)*2);

        String dec = "";
        for(int i=0;i<target.length();i+=2)
        {
            // A token whose table index is i gives the character with code 127 - i.
            dec+=Character.toString((char) (127-pair.indexOf(target.substring(i, i+2))));
        }
        return new StringBuilder(dec).reverse().toString();
    }
}
