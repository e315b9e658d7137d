/*
 * Feeds a list widget with one row per server, where each server is a string map read for its
 * "country" and "name" entries. The constructor stores the list, snapshots its size, builds a
 * lookup from lowercase keys to drawable resource ids, and obtains a layout inflater. getView then
 * inflates or reuses a row view, turns the row's country code into a flag image through that
 * lookup, writes the name, and colours the row by comparing its position with the index last
 * passed to setSelectItem. Binding the selected row also stores its name in a static field on
 * NetSee.
 */
package com.example.netsee;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.netsee.vpnshield.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class customListAdapter extends BaseAdapter {

	/**
	 * Read only in the constructor, where it supplies the layout inflater.
	 */
	private Context context;
	/**
	 * Each element needs a "country" entry, because getView lowercases it without a null check,
	 * and a "name" entry for the label. The field refers to the caller's list, so later changes to
	 * that list are seen by getView but not by the row count.
	 */
	private ArrayList<HashMap<String, String>> serverList = null;
	/**
	 * Keys are lowercase so that they match the Locale.ROOT lowercasing in getView, and values are
	 * R.drawable ids. It is filled by LoadCountryImage before any row can be drawn.
	 */
	private HashMap<String, Integer> countryList = null;
	/**
	 * Size of serverList taken once in the constructor. The row count therefore reflects the list
	 * as it was when the adapter was built, whatever happens to the list afterwards.
	 */
	private int nCount = 0;
	
	/**
	 * Static, so every instance of this adapter shares it and each constructor call overwrites it.
	 * getView depends on it being set before the first row is drawn.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Index of the highlighted row. The value -1 matches no position, because list positions start
	 * at 0, so no row is highlighted until setSelectItem is called.
	 */
	private int selectItem = -1;
	
    int[] imageId;
    
    /**
     * pServerList must be non-null because its size is read at once. The country map is built
     * before the inflater is fetched, and both exist before the list can request any row.
     */
    public customListAdapter(Context pContext,ArrayList<HashMap<String, String>> pServerList){
         context = pContext;
         serverList = pServerList;
         nCount = serverList.size();
         LoadCountryImage();
         // Because the field is static, the context of the most recently built adapter is the one
         // that every instance inflates rows with.
         inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Only records the index and redraws nothing. The highlight moves when rows are bound again,
     * so callers need to trigger a redraw, for example with notifyDataSetChanged, after calling
     * this.
     */
    public void setSelectItem(int item)
    {
    	this.selectItem=item;
    }
    
    /**
     * Maps each key to the drawable of the same name. Besides two-letter codes, the table holds
     * keys such as "file", "folder", "logo", "icon" and "world". A server whose country value
     * equals one of these shows that drawable rather than a blank. Both "gb" and "uk" have
     * entries. Calling this method again replaces the map with a newly built copy.
     */
    public void LoadCountryImage() {
    	countryList = new HashMap<String, Integer>();
    	// Add a mapping
    	countryList.put("ad",R.drawable.ad); 
    	countryList.put("ae",R.drawable.ae); 
    	countryList.put("af",R.drawable.af); 
    	countryList.put("ag",R.drawable.ag); 
    	countryList.put("ai",R.drawable.ai); 
    	countryList.put("al",R.drawable.al); 
    	countryList.put("am",R.drawable.am); 
    	countryList.put("an",R.drawable.an); 
    	countryList.put("ao",R.drawable.ao); 
    	countryList.put("aq",R.drawable.aq); 
    	countryList.put("ar",R.drawable.ar); 
    	countryList.put("as",R.drawable.as); 
    	countryList.put("at",R.drawable.at); 
    	countryList.put("au",R.drawable.au); 
    	countryList.put("aw",R.drawable.aw); 
    	countryList.put("ax",R.drawable.ax); 
    	countryList.put("az",R.drawable.az); 
    	countryList.put("ba",R.drawable.ba); 
    	countryList.put("bb",R.drawable.bb); 
    	countryList.put("bd",R.drawable.bd); 
    	countryList.put("be",R.drawable.be); 
    	countryList.put("bf",R.drawable.bf); 
    	countryList.put("bg",R.drawable.bg); 
    	countryList.put("bh",R.drawable.bh); 
    	countryList.put("bi",R.drawable.bi); 
    	countryList.put("bj",R.drawable.bj); 
    	countryList.put("bl",R.drawable.bl); 
    	countryList.put("bm",R.drawable.bm); 
    	countryList.put("bn",R.drawable.bn); 
    	countryList.put("bo",R.drawable.bo); 
    	countryList.put("bq",R.drawable.bq); 
    	countryList.put("br",R.drawable.br); 
    	countryList.put("bs",R.drawable.bs); 
    	countryList.put("bt",R.drawable.bt); 
    	countryList.put("bv",R.drawable.bv); 
    	countryList.put("bw",R.drawable.bw); 
    	countryList.put("by",R.drawable.by); 
    	countryList.put("bz",R.drawable.bz); 
    	countryList.put("ca",R.drawable.ca); 
    	countryList.put("catalonia",R.drawable.catalonia); 
    	countryList.put("cc",R.drawable.cc); 
    	countryList.put("cd",R.drawable.cd); 
    	countryList.put("cf",R.drawable.cf); 
    	countryList.put("cg",R.drawable.cg); 
    	countryList.put("ch",R.drawable.ch); 
    	countryList.put("ci",R.drawable.ci); 
    	countryList.put("ck",R.drawable.ck); 
    	countryList.put("cl",R.drawable.cl); 
    	countryList.put("cm",R.drawable.cm); 
    	countryList.put("cn",R.drawable.cn); 
    	countryList.put("co",R.drawable.co); 
    	countryList.put("cr",R.drawable.cr); 
    	countryList.put("cs",R.drawable.cs); 
    	countryList.put("cu",R.drawable.cu); 
    	countryList.put("cv",R.drawable.cv); 
    	countryList.put("cw",R.drawable.cw); 
    	countryList.put("cx",R.drawable.cx); 
    	countryList.put("cy",R.drawable.cy); 
    	countryList.put("cz",R.drawable.cz); 
    	countryList.put("de",R.drawable.de); 
    	countryList.put("dj",R.drawable.dj); 
    	countryList.put("dk",R.drawable.dk); 
    	countryList.put("dm",R.drawable.dm); 
    	countryList.put("dz",R.drawable.dz); 
    	countryList.put("ec",R.drawable.ec); 
    	countryList.put("ee",R.drawable.ee); 
    	countryList.put("eg",R.drawable.eg); 
    	countryList.put("eh",R.drawable.eh); 
    	countryList.put("england",R.drawable.england); 
    	countryList.put("er",R.drawable.er); 
    	countryList.put("es",R.drawable.es); 
    	countryList.put("et",R.drawable.et); 
    	countryList.put("europeanunion",R.drawable.europeanunion); 
    	countryList.put("fam",R.drawable.fam); 
    	countryList.put("fi",R.drawable.fi); 
    	countryList.put("file",R.drawable.file); 
    	countryList.put("fj",R.drawable.fj); 
    	countryList.put("fk",R.drawable.fk); 
    	countryList.put("fm",R.drawable.fm); 
    	countryList.put("fo",R.drawable.fo); 
    	countryList.put("folder",R.drawable.folder); 
    	countryList.put("fr",R.drawable.fr); 
    	countryList.put("ga",R.drawable.ga); 
    	countryList.put("gb",R.drawable.gb); 
    	countryList.put("gd",R.drawable.gd); 
    	countryList.put("ge",R.drawable.ge); 
    	countryList.put("gf",R.drawable.gf); 
    	countryList.put("gg",R.drawable.gg); 
    	countryList.put("gh",R.drawable.gh); 
    	countryList.put("gi",R.drawable.gi); 
    	countryList.put("gl",R.drawable.gl); 
    	countryList.put("gm",R.drawable.gm); 
    	countryList.put("gn",R.drawable.gn); 
    	countryList.put("gp",R.drawable.gp); 
    	countryList.put("gq",R.drawable.gq); 
    	countryList.put("gr",R.drawable.gr); 
    	countryList.put("gs",R.drawable.gs); 
    	countryList.put("gt",R.drawable.gt); 
    	countryList.put("gu",R.drawable.gu); 
    	countryList.put("gw",R.drawable.gw); 
    	countryList.put("gy",R.drawable.gy); 
    	countryList.put("hk",R.drawable.hk); 
    	countryList.put("hm",R.drawable.hm); 
    	countryList.put("hn",R.drawable.hn); 
    	countryList.put("hr",R.drawable.hr); 
    	countryList.put("ht",R.drawable.ht); 
    	countryList.put("hu",R.drawable.hu); 
    	countryList.put("ic_clock",R.drawable.ic_clock); 
    	countryList.put("ic_menu_archive",R.drawable.ic_menu_archive); 
    	countryList.put("ic_menu_trash_holo_light",R.drawable.ic_menu_trash_holo_light); 
    	countryList.put("ic_stat_vpn",R.drawable.ic_stat_vpn);
    	countryList.put("ic_stat_vpn_empty_halo",R.drawable.ic_stat_vpn_empty_halo); 
    	countryList.put("ic_stat_vpn_offline",R.drawable.ic_stat_vpn_offline); 
    	countryList.put("ic_stat_vpn_outline",R.drawable.ic_stat_vpn_outline); 
    	countryList.put("ic_sysbar_quicksettings",R.drawable.ic_sysbar_quicksettings); 
    	countryList.put("icon",R.drawable.icon); 
    	countryList.put("id",R.drawable.id); 
    	countryList.put("ie",R.drawable.ie); 
    	countryList.put("il",R.drawable.il); 
    	countryList.put("im",R.drawable.im); 
    	countryList.put("in",R.drawable.in); 
    	countryList.put("io",R.drawable.io); 
    	countryList.put("iq",R.drawable.iq); 
    	countryList.put("ir",R.drawable.ir); 
    	countryList.put("is",R.drawable.is); 
    	countryList.put("it",R.drawable.it); 
    	countryList.put("je",R.drawable.je); 
    	countryList.put("jm",R.drawable.jm); 
    	countryList.put("jo",R.drawable.jo); 
    	countryList.put("jp",R.drawable.jp); 
    	countryList.put("ke",R.drawable.ke); 
    	countryList.put("kg",R.drawable.kg); 
    	countryList.put("kh",R.drawable.kh); 
    	countryList.put("ki",R.drawable.ki); 
    	countryList.put("km",R.drawable.km); 
    	countryList.put("kn",R.drawable.kn); 
    	countryList.put("kp",R.drawable.kp); 
    	countryList.put("kr",R.drawable.kr); 
    	countryList.put("kw",R.drawable.kw); 
    	countryList.put("ky",R.drawable.ky); 
    	countryList.put("kz",R.drawable.kz); 
    	countryList.put("la",R.drawable.la); 
    	countryList.put("lb",R.drawable.lb); 
    	countryList.put("lc",R.drawable.lc); 
    	countryList.put("li",R.drawable.li); 
    	countryList.put("lk",R.drawable.lk); 
    	countryList.put("logo",R.drawable.logo); 
    	countryList.put("lr",R.drawable.lr); 
    	countryList.put("ls",R.drawable.ls); 
    	countryList.put("lt",R.drawable.lt); 
    	countryList.put("lu",R.drawable.lu); 
    	countryList.put("lv",R.drawable.lv); 
    	countryList.put("ly",R.drawable.ly); 
    	countryList.put("ma",R.drawable.ma); 
    	countryList.put("main1",R.drawable.main1); 
    	countryList.put("mappin",R.drawable.mappin); 
    	countryList.put("mc",R.drawable.mc); 
    	countryList.put("md",R.drawable.md); 
    	countryList.put("me",R.drawable.me); 
    	countryList.put("mf",R.drawable.mf); 
    	countryList.put("mg",R.drawable.mg); 
    	countryList.put("mh",R.drawable.mh); 
    	countryList.put("mk",R.drawable.mk); 
    	countryList.put("ml",R.drawable.ml); 
    	countryList.put("mm",R.drawable.mm); 
    	countryList.put("mn",R.drawable.mn); 
    	countryList.put("mo",R.drawable.mo); 
    	countryList.put("mp",R.drawable.mp); 
    	countryList.put("mq",R.drawable.mq); 
    	countryList.put("mr",R.drawable.mr); 
    	countryList.put("ms",R.drawable.ms); 
    	countryList.put("mt",R.drawable.mt); 
    	countryList.put("mu",R.drawable.mu); 
    	countryList.put("mv",R.drawable.mv); 
    	countryList.put("mw",R.drawable.mw); 
    	countryList.put("mx",R.drawable.mx); 
    	countryList.put("my",R.drawable.my); 
    	countryList.put("mz",R.drawable.mz); 
    	countryList.put("na",R.drawable.na); 
    	countryList.put("nc",R.drawable.nc); 
    	countryList.put("ne",R.drawable.ne); 
    	countryList.put("nf",R.drawable.nf); 
    	countryList.put("ng",R.drawable.ng); 
    	countryList.put("ni",R.drawable.ni); 
    	countryList.put("nl",R.drawable.nl); 
    	countryList.put("no",R.drawable.no); 
    	countryList.put("np",R.drawable.np); 
    	countryList.put("nr",R.drawable.nr); 
    	countryList.put("nu",R.drawable.nu); 
    	countryList.put("nz",R.drawable.nz); 
    	countryList.put("om",R.drawable.om); 
    	countryList.put("pa",R.drawable.pa); 
    	countryList.put("pe",R.drawable.pe); 
    	countryList.put("pf",R.drawable.pf); 
    	countryList.put("pg",R.drawable.pg); 
    	countryList.put("ph",R.drawable.ph); 
    	countryList.put("pk",R.drawable.pk); 
    	countryList.put("pl",R.drawable.pl); 
    	countryList.put("pm",R.drawable.pm); 
    	countryList.put("pn",R.drawable.pn); 
    	countryList.put("pr",R.drawable.pr); 
    	countryList.put("ps",R.drawable.ps); 
    	countryList.put("pt",R.drawable.pt); 
    	countryList.put("pw",R.drawable.pw); 
    	countryList.put("py",R.drawable.py); 
    	countryList.put("qa",R.drawable.qa); 
    	countryList.put("re",R.drawable.re); 
    	countryList.put("red",R.drawable.red); 
    	countryList.put("ro",R.drawable.ro); 
    	countryList.put("rs",R.drawable.rs); 
    	countryList.put("ru",R.drawable.ru); 
    	countryList.put("rw",R.drawable.rw); 
    	countryList.put("sa",R.drawable.sa); 
    	countryList.put("sb",R.drawable.sb); 
    	countryList.put("sc",R.drawable.sc); 
    	countryList.put("scotland",R.drawable.scotland); 
    	countryList.put("sd",R.drawable.sd); 
    	countryList.put("se",R.drawable.se); 
    	countryList.put("sg",R.drawable.sg); 
    	countryList.put("sh",R.drawable.sh); 
    	countryList.put("si",R.drawable.si); 
    	countryList.put("sj",R.drawable.sj); 
    	countryList.put("sk",R.drawable.sk); 
    	countryList.put("sl",R.drawable.sl); 
    	countryList.put("sm",R.drawable.sm); 
    	countryList.put("sn",R.drawable.sn); 
    	countryList.put("so",R.drawable.so); 
    	countryList.put("spinback",R.drawable.spinback); 
    	countryList.put("sr",R.drawable.sr); 
    	countryList.put("ss",R.drawable.ss); 
    	countryList.put("st",R.drawable.st); 
    	countryList.put("sv",R.drawable.sv); 
    	countryList.put("sx",R.drawable.sx); 
    	countryList.put("sy",R.drawable.sy); 
    	countryList.put("sz",R.drawable.sz); 
    	countryList.put("tc",R.drawable.tc); 
    	countryList.put("td",R.drawable.td); 
    	countryList.put("tf",R.drawable.tf); 
    	countryList.put("tg",R.drawable.tg); 
    	countryList.put("th",R.drawable.th); 
    	countryList.put("tj",R.drawable.tj); 
    	countryList.put("tk",R.drawable.tk); 
    	countryList.put("tl",R.drawable.tl); 
    	countryList.put("tm",R.drawable.tm); 
    	countryList.put("tn",R.drawable.tn); 
    	countryList.put("to",R.drawable.to); 
    	countryList.put("tr",R.drawable.tr); 
    	countryList.put("tt",R.drawable.tt); 
    	countryList.put("tv",R.drawable.tv); 
    	countryList.put("tw",R.drawable.tw); 
    	countryList.put("tz",R.drawable.tz); 
    	countryList.put("ua",R.drawable.ua); 
    	countryList.put("ug",R.drawable.ug); 
    	countryList.put("uk",R.drawable.uk); 
    	countryList.put("um",R.drawable.um); 
    	countryList.put("us",R.drawable.us); 
    	countryList.put("uy",R.drawable.uy); 
    	countryList.put("uz",R.drawable.uz); 
    	countryList.put("va",R.drawable.va); 
    	countryList.put("vc",R.drawable.vc); 
    	countryList.put("ve",R.drawable.ve); 
    	countryList.put("vg",R.drawable.vg); 
    	countryList.put("vi",R.drawable.vi); 
    	countryList.put("vn",R.drawable.vn); 
    	countryList.put("vu",R.drawable.vu); 
    	countryList.put("vvv",R.drawable.vvv); 
    	countryList.put("wales",R.drawable.wales); 
    	countryList.put("wf",R.drawable.wf); 
    	countryList.put("world",R.drawable.world); 
    	countryList.put("ws",R.drawable.ws); 
    	countryList.put("ye",R.drawable.ye); 
    	countryList.put("yt",R.drawable.yt); 
    	countryList.put("za",R.drawable.za); 
    	countryList.put("zm",R.drawable.zm); 
    	countryList.put("zw",R.drawable.zw); 
    }
    
    @Override
    public int getCount(){
         // Returns the size captured at construction, not the current serverList.size().
         return nCount;
    }
    
    @Override
    public Object getItem(int position){
         // Returns the boxed position rather than the server map, so callers get back an Integer
         // index and must resolve the row from their own list.
         return position;
    }
    
    @Override
    public long getItemId(int position){
         // Ids equal positions, so an id identifies the slot and not a particular server if the
         // rows are reordered.
         return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
         // convertView is a row that the list is recycling from an earlier position, or null when
         // a fresh row is needed.
         View vi = convertView;
         if(convertView == null){
              // Inflated without a parent. The lookups below require the layout to contain
              // listContent as a LinearLayout, textFlag as a TextView and imageFlag as an
              // ImageView.
              vi = inflater.inflate(R.layout.list_item,null);
         }
         LinearLayout listContent = (LinearLayout)vi.findViewById(R.id.listContent);
         TextView countryName = (TextView)vi.findViewById(R.id.textFlag);
         ImageView countryFlag = (ImageView)vi.findViewById(R.id.imageFlag);
         
         // The position is bounded by the count snapshot, so this get fails if the list has since
         // shrunk below that size.
         HashMap<String, String> country = serverList.get(position);
         String strCountry = country.get("country");
         // Lowercasing with Locale.ROOT keeps the lookup independent of the device language. For
         // example, "US" becomes "us" and resolves to R.drawable.us, while "XX" gives null. The
         // flag is then set as the view background, and resource id 0 clears any flag left from a
         // recycled row. A missing "country" entry throws here.
         Integer resourceId = countryList.get(strCountry.toLowerCase(Locale.ROOT));
         // Unknown country codes get no flag
         countryFlag.setBackgroundResource(resourceId != null ? resourceId : 0);

         countryName.setText(country.get("name"));
         // Both branches set the background and text colour because a recycled row keeps the
         // colours from its previous position, and dropping the else would leave stale highlights.
         // For example, with selectItem 2, the view reused from row 2 to show row 9 is reset to a
         // white background with black text.
         if(position == selectItem) 
         { 
        	// 選到自己時的 listContent 顏色     
        	listContent.setBackgroundColor(Color.parseColor("#0c6fa8")); 
            // 選到自己時的 Text 顏色 
            countryName.setTextColor(Color.WHITE); 
            
            // The name is stored only while the selected row is being bound. If that row is never
            // drawn, for example because it is scrolled out of view, the field keeps its previous
            // value until the row is bound again.
            NetSee.currentServerName = country.get("name");
         }else { 
            // 選到別人時的 listContent 顏色 
            listContent.setBackgroundColor(Color.WHITE);
            // 選到別人時的 Text 顏色 
            countryName.setTextColor(Color.parseColor("#FF000000"));
         } 

         // Returns the recycled view when one was supplied, otherwise the newly inflated one, now
         // filled for this position.
         return vi;
    }
}
