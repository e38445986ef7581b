/*
 * Shows ImageData entries in a RecyclerView row with a delete button and keeps track of which
 * server-saved images were removed. Entries flagged as saved files are drawn from their bitmap,
 * and others from their URI. Deleting a saved entry records its FILE_ID and FILE_SEQ in a separate
 * list, which callers read with getRemovedList next to the remaining getImageList.
 */
package com.obvito.cornPdaWebC;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultiImageAdapter extends RecyclerView.Adapter<MultiImageAdapter.ViewHolder> {

    /**
     * setImageList stores the caller's list itself, so deletions here also change that list.
     */
    private ArrayList<ImageData> mImageList = new ArrayList<ImageData>();
    /**
     * Only grows; the adapter never clears it, so entries remain until its owner drops the
     * adapter.
     */
    private ArrayList<Map<String,Object>> mRemovedList = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_image, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.onBind(mImageList.get(position));


    }
    public void setImageList(ArrayList<ImageData> imageData )
    {
        mImageList = imageData;
        notifyDataSetChanged();
    }
    public ArrayList<ImageData> getImageList(){
        return mImageList;
    }
    public ArrayList<Map<String,Object>> getRemovedList(){
        return mRemovedList;
    }
    public void addImage(ImageData imageData) {

        mImageList.add(imageData);


        notifyDataSetChanged();
    }






    @Override
    public int getItemCount() {

        return mImageList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        ImageView delete;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            delete = itemView.findViewById(R.id.delete);

                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A row that is being removed or waiting for layout reports
                                // NO_POSITION, so a tap then does nothing.
                                int position = getAdapterPosition();

                                if(position != RecyclerView.NO_POSITION){
                                    // Only images already saved on the server are recorded for
                                    // removal; new, unsaved ones are simply dropped.
                                    if(mImageList.get(position).getSavedFileFlag())
                                    {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("FILE_ID",mImageList.get(position).getFileId());
                                        map.put("FILE_SEQ",mImageList.get(position).getFileSeq());
                                        mRemovedList.add(map);
                                    }
                                    mImageList.remove(position);

                                    // Redraws every row, so the positions of the remaining rows
                                    // are recomputed after the removal.
                                    notifyDataSetChanged();
                                }
                            }
                        });

        }


        void onBind(ImageData item)
        {
            // The saved-file flag decides the source: a decoded bitmap for saved images, a content
            // URI for newly picked ones.
            if(item.getSavedFileFlag()) {
                Log.d("sskk","Image inserted");

                image.setImageBitmap(item.getImage());
            } else {
                Log.d("sskk","Uri inserted");
                image.setImageURI(item.getUri());
            }
        }
    }
}
