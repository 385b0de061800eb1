/*
 * Keeps an in-memory list of shares built from file records read through PutyFileDAOImpl, filtered
 * by a type and, when childId is set, by that child, and lets a viewer step around a current
 * share. loadShares rebuilds or splices the list for a type and picks the share to show first.
 * before and after return neighbours by list index; when the list runs short they call
 * loadSharesPrevious or loadSharesNext, which query by send time for the stored shareType. Those
 * two loaders place each new share so that larger send times sit at lower indexes.
 */
package com.belretro.yjxyuetv.bean;

import android.content.Context;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于提供分享资源的管理类！
 */
public class SharesManager{

    private static final String TAG = "SharesManager";

    /**
     * Page size passed as the limit to every DAO query here.
     */
    private static final int SHARES_NUM = 500;
    /**
     * Soft cap on the list: splicing in loadShares stops once the list is past it, and
     * loadSharesNext trims from the head down to it.
     */
    private static final int SHARES_MAX = 1000;

    private Context context;

    /**
     * Ordered list the index lookups in before, after, isFirst and isLast run against; it is
     * replaced or mutated by the load methods.
     */
    private List<IShare> shares = new ArrayList<>();
    /**
     * Type of the list currently held; loadShares compares against it to decide whether to splice,
     * and the previous/next loaders use it to pick their query.
     */
    private int shareType = 0;
    /**
     * When non-null, every DAO query uses its childId overload; when null, the overload without
     * it.
     */
    private String childId = null;

    public SharesManager(Context context,String childId){
        this.context = context;
        this.childId = childId;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int size(){
        return shares.size();
    }

    /**
     * Matches by id, not by reference, against the head of the list; false for a null share or an
     * empty list.
     */
    public boolean isFirst(IShare share){
        if(shares!=null && shares.size()>0 &&
                share!=null && shares.get(0).getId().equals(share.getId())){
            return true;
        }
        return false;
    }

    /**
     * Same id-based test against the tail.
     */
    public boolean isLast(IShare share){
        if(share!=null && shares!=null && shares.size()>0 &&
                shares.get(shares.size()-1).getId().equals(share.getId())){
            return true;
        }
            return false;
    }

    /**
     * 根据类型初始化图片
     * @param type 0 为全部，7 为收藏，其他为按类型筛选
     * @return 返回第一个显示的图片
     */
    public IShare loadShares(int type){

        PutyFileDAOImpl putyFileDAO = PutyFileDAOImpl.getInstance(context);
        List<PutyFile> putyFiles = new ArrayList<>();
        List<PutyFile> putyFilesReverse = new ArrayList<>();
        List<PutyFile> putyFilesTmp = new ArrayList<>();
        int unReadMsgSize = 0;

        // Type 0 and any type other than the collect type build the same shape: unread records
        // reversed, then read records appended; collected records are taken as returned and leave
        // unReadMsgSize at 0.
        if (type == 0) {
            putyFilesReverse = new ArrayList<>();
            if (childId != null) {
                putyFilesReverse = putyFileDAO.getUnReadPutyFiles(SHARES_NUM, 0, childId,AppContext.getElderId());
            } else {
                putyFilesReverse = putyFileDAO.getUnReadPutyFiles(SHARES_NUM, 0, AppContext.getElderId());
            }
            // Reverses the unread batch, so the record the DAO returned first ends up at index
            // unReadMsgSize-1.
            if (putyFilesReverse.size() > 0) {
                putyFilesTmp = new ArrayList<>();
                for (int j = putyFilesReverse.size() - 1; j >= 0; j--) {
                    putyFilesTmp.add(putyFilesReverse.get(j));
                }
                putyFilesReverse = putyFilesTmp;
            }
            putyFiles = putyFilesReverse;
            // Count of unread records at the front of the list; used to pick the share returned at
            // the end.
            unReadMsgSize = putyFiles.size();
            putyFilesTmp = new ArrayList<>();
            if (childId != null) {
                putyFilesTmp = putyFileDAO.getReadedPutyFiles(SHARES_NUM, 0, childId,AppContext.getElderId());
            } else {
                putyFilesTmp = putyFileDAO.getReadedPutyFiles(SHARES_NUM, 0, AppContext.getElderId());
            }
            if (putyFilesTmp.size() > 0) {
                putyFiles.addAll(putyFilesTmp);
            }
        } else if (type == IShare.TYPE_COLLECT_SHARE) {
            if (childId != null) {
                putyFiles = putyFileDAO.getPutyFilesCollected(SHARES_NUM, 0, childId,AppContext.getElderId());
            } else {
                putyFiles = putyFileDAO.getPutyFilesCollected(SHARES_NUM, 0,AppContext.getElderId());
            }
        } else {

            putyFilesReverse = new ArrayList<>();
            if (childId != null) {
                putyFilesReverse = putyFileDAO.getUnReadPutyFilesWithType(SHARES_NUM, 0, childId, type,AppContext.getElderId());
            } else {
                putyFilesReverse = putyFileDAO.getUnReadPutyFilesWithType(SHARES_NUM, 0, type,AppContext.getElderId());
            }
            if (putyFilesReverse.size() > 0) {
                putyFilesTmp = new ArrayList<>();
                for (int j = putyFilesReverse.size() - 1; j >= 0; j--) {
                    putyFilesTmp.add(putyFilesReverse.get(j));
                }
                putyFilesReverse = putyFilesTmp;
            }
            putyFiles = putyFilesReverse;
            unReadMsgSize = putyFiles.size();
            putyFilesTmp = new ArrayList<>();
            if (childId != null) {
                putyFilesTmp = putyFileDAO.getReadedPutyFilesWithType(SHARES_NUM, 0, childId, type,AppContext.getElderId());
            } else {
                putyFilesTmp = putyFileDAO.getReadedPutyFilesWithType(SHARES_NUM, 0, type,AppContext.getElderId());
            }
            if (putyFilesTmp.size() > 0) {
                putyFiles.addAll(putyFilesTmp);
            }

        }

        LogUtil.i(TAG, "loadShares", "putyFiles = " + putyFiles);

        List<IShare> sharesTmp = new ArrayList<>();
        IShare shareTmp = null;
        for (PutyFile putyFile : putyFiles) {
            shareTmp = putyFile.toShare();
            // Files whose toShare returns null are dropped; an unread one is no longer counted.
            if (shareTmp != null) {
                sharesTmp.add(shareTmp);
            } else if (sharesTmp.size() < unReadMsgSize) {
                unReadMsgSize--;
            }
        }

        // Splicing needs a same-type list already loaded; a different type replaces the list and
        // records the new type.
        if (shares.size() > 0 && shareType == type) {
            if (sharesTmp.size() > 0) {
                // Old entries are appended only when the new batch's last send time is no later
                // than the old head's; otherwise the new batch replaces the list outright.
                if (sharesTmp.get(sharesTmp.size() - 1).getSendTime() <= shares.get(0).getSendTime()) {//拼接
                    boolean contain = false;
                    // Adds old shares whose id is not already in the new batch, keeping their
                    // order. The cap check comes before each add, so the list can end one past
                    // SHARES_MAX.
                    for (IShare share : shares) {
                        contain = false;
                        for (int i = sharesTmp.size() - 1; i >= 0; i--) {
                            if (share.getId().equals(sharesTmp.get(i).getId())) {
                                contain = true;
                                break;
                            }

                        }
                        if (!contain) {
                            if (sharesTmp.size() > SHARES_MAX) {
                                break;
                            }
                            sharesTmp.add(share);
                        }
                    }
                    shares = sharesTmp;
                } else {
                    shares = sharesTmp;
                }
            } else {
                // An empty fetch for the same type still clears the list.
                shares = sharesTmp;
            }

        } else {
            shareType = type;
            shares = sharesTmp;
        }

        // With unread shares, returns the last of the reversed unread block, the record the DAO
        // returned first. Example: unread [u1,u2,u3] becomes [u3,u2,u1] and index 2 yields u1.
        // Otherwise returns the head, or null for an empty list.
        if (shares.size() > 0) {
            if (unReadMsgSize > 0) {
                return shares.get(unReadMsgSize - 1);
            } else {
                return shares.get(0);
            }
        }
        return null;
    }


    /**
     * Fetches by the current item's send time for shareType, then adds shares whose id is not
     * yet in the list. Returns the first added share, or null when nothing new came.
     */
    private IShare loadSharesNext(IShare currentShare){


        PutyFileDAOImpl putyFileDAO = PutyFileDAOImpl.getInstance(context);
        List<PutyFile> putyFiles = new ArrayList<>();
        if(shareType == 0){
            if(childId != null){
                putyFiles = putyFileDAO.getPutyFilesBymTimeNext(SHARES_NUM,currentShare.getSendTime(),childId,AppContext.getElderId());
            }else{
                putyFiles = putyFileDAO.getPutyFilesBymTimeNext(SHARES_NUM,currentShare.getSendTime(),AppContext.getElderId());
            }
        }else if(shareType == IShare.TYPE_COLLECT_SHARE){
            if(childId != null){
                putyFiles = putyFileDAO.getPutyFilesBymTimeNextCollected(SHARES_NUM,currentShare.getSendTime(),childId,AppContext.getElderId());
            }else{
                putyFiles = putyFileDAO.getPutyFilesBymTimeNextCollected(SHARES_NUM,currentShare.getSendTime(),AppContext.getElderId());
            }
        }else{
            if(childId != null){
                putyFiles = putyFileDAO.getPutyFilesBymTimeNext(SHARES_NUM,currentShare.getSendTime(),childId,shareType,AppContext.getElderId());
            }else{
                putyFiles = putyFileDAO.getPutyFilesBymTimeNext(SHARES_NUM,currentShare.getSendTime(),shareType,AppContext.getElderId());
            }
        }

        List<IShare> sharesTmp = new ArrayList<>();
        IShare shareTmp = null;
        for(PutyFile putyFile:putyFiles){
            shareTmp = putyFile.toShare();
            if(shareTmp != null){
                sharesTmp.add(shareTmp);
            }
        }
        //有数据 && 不包含在shares中， 此时需要提供
        if(sharesTmp.size()>0){
            // Head trimming happens only when something was fetched and keeps at most SHARES_MAX
            // entries.
            while(shares.size() > SHARES_MAX){
                shares.remove(0);
            }
            int j = 0;
            List<IShare> addNewShares = new ArrayList<>();
            // Scans the list from the end for each fetched id. A share is queued only when the
            // scan reaches j == 0 without a match, so an id already present is skipped.
            for(int i=0;i<sharesTmp.size();i++){
                for(j=shares.size()-1;j>=0;j--){
                    if(sharesTmp.get(i).getId().equals(shares.get(j).getId())){
                        break;
                    }
                    if(j==0){
                        addNewShares.add(sharesTmp.get(i));
                    }
                }
            }

            if(addNewShares.size()>0) {
                // A share whose download finished late may be newer than the tail, so each goes
                // in by send time from the end, not simply after the tail.
                for(IShare newShare : addNewShares){
                    int k = shares.size();
                    while(k > 0 && shares.get(k - 1).getSendTime() < newShare.getSendTime()) k--;
                    shares.add(k, newShare);
                }
                return addNewShares.get(0);
            }
        }

        return null;
    }

    /**
     * This is the counterpart of loadSharesNext: new shares go in at the front end, with no
     * trimming. Returns the last added share, or null.
     */
    public IShare loadSharesPrevious(long mTime){

        PutyFileDAOImpl putyFileDAO = PutyFileDAOImpl.getInstance(context);
        List<PutyFile> putyFiles = new ArrayList<>();
        if(shareType == 0){
            if(childId != null){
                putyFiles = putyFileDAO.getPutyFilesBymTimePrevious(SHARES_NUM,mTime,childId,AppContext.getElderId());
            }else{
                putyFiles = putyFileDAO.getPutyFilesBymTimePrevious(SHARES_NUM,mTime,AppContext.getElderId());
            }
        }else if(shareType == IShare.TYPE_COLLECT_SHARE){
            if(childId != null){
                putyFiles  = putyFileDAO.getPutyFilesBymTimePreviousCollected(SHARES_NUM,mTime,childId,AppContext.getElderId());
            }else{
                putyFiles = putyFileDAO.getPutyFilesBymTimePreviousCollected(SHARES_NUM,mTime,AppContext.getElderId());
            }
        }else{
            if(childId != null){
                putyFiles = putyFileDAO.getPutyFilesBymTimePrevious(SHARES_NUM,mTime,childId,shareType,AppContext.getElderId());
            }else{
                putyFiles = putyFileDAO.getPutyFilesBymTimePrevious(SHARES_NUM,mTime,shareType,AppContext.getElderId());
            }
        }

        List<IShare> sharesTmp = new ArrayList<>();
        IShare shareTmp = null;
        for(PutyFile putyFile:putyFiles){
            shareTmp = putyFile.toShare();
            if(shareTmp!= null){
                sharesTmp.add(shareTmp);
            }
        }

        if(sharesTmp != null && sharesTmp.size()>0){
            int i = 0;
            int j = 0;
            List<IShare> addNewShares = new ArrayList<>();
            for(i=0;i<sharesTmp.size();i++){
                // Same duplicate scan, run from the front; queuing happens at the last index
                // without a match.
                for(j=0;j<shares.size();j++){
                    if(sharesTmp.get(i).getId().equals(shares.get(j).getId())){
                        break;
                    }
                    if(j==shares.size()-1){
                        addNewShares.add(sharesTmp.get(i));
                    }
                }
            }
            // A share whose download finished late may be older than the head, so each goes in
            // by send time from the front, not simply before the head.
            for(IShare newShare : addNewShares){
                int k = 0;
                while(k < shares.size() && shares.get(k).getSendTime() > newShare.getSendTime()) k++;
                shares.add(k, newShare);
            }

            if(addNewShares.size()>0){
                // Returns the last queued share. The list may hold it at a different index, since
                // insertion goes by send time.
                return addNewShares.get(addNewShares.size()-1);
            }
        }

        return null;
    }

    /**
     * Returns up to num shares at lower indexes than share, nearest first. Example: share at index
     * 5, num 2 gives indexes 4 then 3. A null share gives an empty list.
     */
    public ArrayList<IShare> before(IShare share,int num){
        ArrayList<IShare> result;
        int i = 0;
        if (share == null)
            return new ArrayList<>();
        // Linear id search; i ends at shares.size() when the share is not in the list.
        for (i = 0; i < shares.size() && !(shares.get(i).getId().equals(share.getId())); i++);
        result = new ArrayList<>();
        int min = 0;
        // Served from memory only when num entries exist below i, e.g. i 2 and num 2 give indexes
        // 1 and 0; otherwise more is loaded first.
        if ((i - num) >= 0 && i < shares.size()) {
            min = i - num;
            for (int j = min + num - 1; j >= min; j--) {
                result.add(shares.get(j));
            }
        } else {
            // Loading can insert entries ahead of share, so its index is searched again before
            // collecting. The result may hold fewer than num, or nothing if share is still not
            // found.
            loadSharesPrevious(share.getSendTime());
            for (i = 0; i < shares.size() && !(shares.get(i).getId().equals(share.getId())); i++);
            if (i < shares.size()) {
                for (int j = i - 1; j >= 0 && j >= i - num; j--)
                    result.add(shares.get(j));
            }
        }
        return result;
    }

    /**
     * Mirror of before toward higher indexes. Example: share at index 2, num 3 gives indexes 3, 4
     * and 5.
     */
    public ArrayList<IShare> after(IShare share,int num){
        ArrayList<IShare> result;
        int i = 0;
        if (share==null)
            return new ArrayList<>();
        for (i = 0; i < shares.size()&&!(shares.get(i).getId().equals(share.getId())); i++);
        result = new ArrayList<>();
        int max = 0;
        // The first test holds for any non-negative num. An unfound share has i equal to the size,
        // so it always takes the loading branch.
        if ((i + num) >= 0 && (i + num) < shares.size()) {
            max = i + num;
            for (int j = max - num + 1; j <= max; j++) {
                result.add(shares.get(j));
            }
        } else {
            // Queries by this share's send time for the current shareType, then searches for
            // share's index again, since insertion may have moved it.
            loadSharesNext(share);
            for(i=0;i<shares.size()&&!(shares.get(i).getId().equals(share.getId()));i++);
            if(i<shares.size()) {
                for (int j = i + 1; j < shares.size() && j <= i + num; j++) {
                    result.add(shares.get(j));
                }
            }
        }
        return result;
    }



}
