/*
 * Fills each grid cell from the pagegrid_cell layout with one stamp bitmap at a fixed cell size,
 * reusing cells through a holder stored in the view's tag. On every getView call it reads whether
 * to hide the cell's border lines from the HorizontalSlideMenu four parents above the grid.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser4.R;

import java.util.List;

public class PageGridAdapter extends ArrayAdapter<Bitmap> {
        
        // スタンプビューをキャッシュするビューホルダー
        private class ViewHolder {
            ImageView stampView;
            // 枠線
            RelativeLayout hLine;
            RelativeLayout vLine;
        }
        
        /**
         * Applied to every new cell as its AbsListView layout size, so cells take these dimensions
         * rather than the inflated layout's own.
         */
        private int cellWidth;
        private int cellHeight;

        public PageGridAdapter( Context context, int textViewResourceId,
                List<Bitmap> objects, int cellWidth, int cellHeight) {
            super( context, textViewResourceId, objects);
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
        }
        
        // セルにスタンプを設定
        @Override
        public View getView( int position, View convertView, ViewGroup parent) {
            View cellView = convertView;
            ViewHolder holder;
            // New cells are inflated and their child lookups cached in the tag. Recycled cells
            // reuse that holder and only get a new bitmap.
            if ( cellView == null) {
                
                LayoutInflater inflater = ( LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                cellView = inflater.inflate( R.layout.pagegrid_cell, null);
                cellView.setLayoutParams( new AbsListView.LayoutParams( cellWidth, cellHeight));
                
                holder = new ViewHolder();
                holder.stampView = ( ImageView) cellView.findViewById( R.id.stamp);
                // 枠線
                holder.hLine = ( RelativeLayout) cellView.findViewById( R.id.hlz_line);
                holder.vLine = ( RelativeLayout) cellView.findViewById( R.id.vtl_line);
                cellView.setTag( holder);
            } else {
                holder = ( ViewHolder) cellView.getTag();
            }
            ImageView viewItem = holder.stampView;
            // FIT_XY stretches the stamp to fill the cell regardless of its aspect ratio.
            viewItem.setImageBitmap( getItem( position));
            viewItem.setScaleType( ImageView.ScaleType.FIT_XY);
            viewItem.setAdjustViewBounds( true);
            
            // 枠線を表示しない場合
            View slideMenuParentView = ( View) ( parent.getParent().getParent().getParent().getParent());
            HorizontalSlideMenu menu = ( HorizontalSlideMenu) slideMenuParentView;
            // The lines are hidden when cellFrame is false and otherwise left as inflated.
            if( !menu.cellFrame) {
                holder.hLine.setVisibility( View.GONE);
                holder.vLine.setVisibility( View.GONE);
            }
            return cellView;
        }

}
