/*
 * Holds the fixed text that Decrypt.get appends to Signature.txt before it splits the joined
 * result at its markers. get returns this same text on every call, and the class keeps no other
 * state.
 */
package bazz.encrypt;

public class Key {
    String val = "i0brraa5abk6l6br8gm5mtidbrupzv748bgg43k5f0joo1em43qcz2vhmtfm43jo0rshyjw9mtopk5fmw9yjidupxzj308fmc92y4g8ghi08hij3f09mzv8gm58gidfmggj3gkj308r4gk74a5qcab43l3pzk5xkekvhraqcjoxkvh0rnfxkpz2yvhvh4g74mfyjqcw9g1l6w9b03al3b0gg8b8bk5w992l6w9b0abw9w9o1g1l6w9gg2yxkifr4fmnfqcemnfl3gg07w94g8bgg8b8bk5431908rafmpzc9hira19xp08rafmhifmshsh2cxz43435f19oppzpzqcz2w3tgxpr4vhk5k6b09m5a92o1c14319w208fml308w243l308fm8g08c9gk8gxkra0rmt43op2cw2pzraupw20rid19gk43w2pzraupw20rid19gkopqcopxpw28gramtem0ropqcopxpup0rfmgk08ramtopqcopxp08ra192cw20rhifm2cgkzudvz9g7fp03shjaidxkzyc9pz190remopra08uphinf4gfmqcl3gkw28gmtxz2civdi6nyxhhqy74sjj3tnzv89f09m6rl6ekab07k5br3an28bvhr4o1g1c1b0ggw9tgayrfacom625fif925aa5joz2w3m5mf2y43xpk6ftyjnx06d7xatb1mi0xwrvf4zuupupem08upem08nfem0808em08raemnfhiem08nfemupl3emhigkupem";// value used by Decrypt

    public String get() {
        return val;
    }
}
