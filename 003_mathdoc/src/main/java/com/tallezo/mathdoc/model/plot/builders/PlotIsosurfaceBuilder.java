/*
 * Builds a 3D isosurface plot component from a grid of samples, where each sample holds four
 * numbers: x, y, z and a scalar value. parseData reads the grid from a four-dimensional rtable or
 * a nested list. It then works in the manner of marching cubes: each cell of eight neighbouring
 * samples has the signs of its values turned into an 8-bit case, that case is looked up in
 * edgeTable, and one point is placed by interpolation on each edge the table lists. The points are
 * gathered into Poly3D objects, whose coordinates are copied into the component model along with
 * extents computed over the whole grid. getNewModel supplies the Plot3DPolygonsModel that receives
 * them, and does so only for 3D contexts.
 */
package com.tallezo.mathdoc.model.plot.builders;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.RtableDag;
import com.tallezo.client.dag.RtableData;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotComponentModel;
import com.tallezo.mathdoc.model.plot.Plot3DPolygonsModel;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlotIsosurfaceBuilder extends PlotMultiComponentBuilder {
	
	@Override
	protected AbstractPlotComponentModel getNewModel(
			WmiMathDocumentModel doc, PlotContext context)
					throws PlotException {
		Plot3DPolygonsModel newModel = null;
		// A null context yields null rather than a model, and any dimension other than 3 is
		// rejected with a PlotException, so isosurfaces never reach 2D plots.
		if (context != null) {
			if (context.getDimension() == 3) {
				newModel = new Plot3DPolygonsModel(doc);
			} else {
				throw new PlotException("ISOSURFACE cannot be used in 2D plots.");
			}
		}
		return newModel;
	}

	// input: list of Dag structures
	//     plotModel : the component model to fill
	//     context : the plot context
	// post conditions:
	//   calls componentModel.setData(data)
	//   calls componentModel.setExtents(extents)
	// returns: the extents array (min/max of x, y and z)
	//  may throw a PlotException if something goes wrong while parsing
	@Override
	protected double[] parseData(List<Dag> list,
			PlotModel plotModel, PlotContext context) throws PlotException {
		AbstractPlotComponentModel componentModel = ((AbstractPlotComponentModel) plotModel);
		double[] extents = new double[6];
		Arrays.fill(extents, Double.NaN);
		double[][][][] data=null;
		// Each rtable or list-of-lists entry overwrites data, so when several are present only the
		// last one is used; entries of other kinds are ignored.
		for (int index = 0; index < list.size(); index++){
			Dag curDag = list.get(index);
			if (isRTable(curDag)) 
				data=getIsosurfaceDataFromRtable((RtableDag)curDag);
			else if (isListList(curDag))
				data=getIsosurfaceDataFromList(curDag);
		}	
		// now generate the isosurface from the data
		double[][] v = new double[8][]; // the 8 corners of the current cell
		List polygons = new ArrayList();
		// Each cell spans indices x..x+1, y..y+1 and z..z+1, so a 3x3x3 grid gives 2x2x2 = 8
		// cells. The array v is refilled for every cell and only read by createIsoPolygon, so one
		// array serves all cells.
		for (int x = 0; x < data.length - 1; x++) {
			for (int y = 0; y < data[x].length - 1; y++) {
				for (int z = 0; z < data[x][y].length - 1; z++) {
					// Corners 0-3 lie on the x face and corners 4-7 on the x+1 face, each in the
					// (y,z) order (y,z), (y,z+1), (y+1,z+1), (y+1,z). The corner numbers in
					// edgeTable refer to this numbering, so reordering these lines changes every
					// polygon.
					v[0] = data[x][y][z];
					v[1] = data[x][y][z + 1];
					v[2] = data[x][y + 1][z + 1];
					v[3] = data[x][y + 1][z];
					v[4] = data[x + 1][y][z];
					v[5] = data[x + 1][y][z + 1];
					v[6] = data[x + 1][y + 1][z + 1];
					v[7] = data[x + 1][y + 1][z];
					createIsoPolygon(v, polygons);
				}
			}
		}

		// Passing null to the getters makes them allocate arrays of exactly nPoints, so each
		// polygon becomes three arrays (x, y and z) sized to its own vertex count. A cell whose
		// case yields two polygons contributes two entries.
		double[][][] polygonCoords = new double[polygons.size()][3][];
		for (int i = 0; i < polygonCoords.length; i++) {
			Poly3D poly3D = (Poly3D) polygons.get(i);
			polygonCoords[i][0] = poly3D.getXCoords(null);
			polygonCoords[i][1] = poly3D.getYCoords(null);
			polygonCoords[i][2] = poly3D.getZCoords(null);
		}
		
		componentModel.setData(polygonCoords);

		// the extents are taken from the x, y, z values of the whole data grid
		for(int i = 0; i < data.length; i++){
			for(int j = 0; j < data[i].length; j++){
				for(int k = 0; k < data[i][j].length; k++){
					// extents holds xmin, xmax, ymin, ymax, zmin and zmax. A NaN slot takes the
					// first value seen; after that, any comparison with a NaN coordinate is false,
					// so NaN coordinates are passed over. For example, x values 2, NaN and -1 end
					// with extents[0] = -1 and extents[1] = 2.
					if (Double.isNaN(extents[0]) || extents[0] > data[i][j][k][0]) {
						extents[0] = data[i][j][k][0];
					}
					if (Double.isNaN(extents[1]) || extents[1] < data[i][j][k][0]) {
						extents[1] = data[i][j][k][0];
					}
					if (Double.isNaN(extents[2]) || extents[2] > data[i][j][k][1]) {
						extents[2] = data[i][j][k][1];
					}
					if (Double.isNaN(extents[3]) || extents[3] < data[i][j][k][1]) {
						extents[3] = data[i][j][k][1];
					}
					if (Double.isNaN(extents[4]) || extents[4] > data[i][j][k][2]) {
						extents[4] = data[i][j][k][2];
					}
					if (Double.isNaN(extents[5]) || extents[5] < data[i][j][k][2]) {
						extents[5] = data[i][j][k][2];
					}				
				}
			}
		}
		componentModel.setExtents(extents);

		return extents;
	}
	
	private double[][][][] getIsosurfaceDataFromRtable(RtableDag rTableDag) throws PlotException{
		double datum=0;
		RtableData rTableData = rTableDag.getTableData();
		// Both shape checks run before any element is read, so a wrong shape fails before the
		// array is filled.
		int[] dimensions = rTableData.getDimensions();
		if (dimensions.length!=4)
			throw new PlotException("Expected a 4D array as part of ISOSURFACE");
		double[][][][] array = new double[dimensions[0]][dimensions[1]][dimensions[2]][dimensions[3]];
		// The flat offset of element [i][j][k][l] depends on getOrder(): when it is 1, l varies
		// fastest and i slowest; otherwise i varies fastest and l slowest.
		boolean isColumnMajor = rTableDag.getOrder() == 1;
		if (dimensions[3] != 4)
			throw new PlotException("Last index of the ISOSURFACE array should be size 4.");
		for (int i=0;i<dimensions[0];i++){
			for (int j=0;j<dimensions[1];j++){
				for (int k=0;k<dimensions[2];k++){
					for (int l=0;l<dimensions[3];l++){
						if (isColumnMajor){
							// For dimensions 2x3x4x4 and element [1][2][3][1], the offset is
							// 3*4*4*1 + 4*4*2 + 4*3 + 1 = 93.
							datum = rTableData.getDoubleAt(dimensions[1] * dimensions[2] * dimensions[3] * i
								+ dimensions[2] * dimensions[3] * j + dimensions[3] * k + l);
							
						}
						else {
							// For the same dimensions and element, the offset is 2*3*4*1 + 2*3*3 +
							// 2*3 + 1 = 49.
							datum = rTableData.getDoubleAt(dimensions[0]*dimensions[1]*dimensions[2]*l+dimensions[0]*dimensions[1]*k+
																dimensions[0]*j+i);
						}
						array[i][j][k][l] = datum;
					}
				}
			}
		}
		return array;
	}
	
	private double[][][][] getIsosurfaceDataFromList(Dag listDag) throws PlotException{
		double[][][][] result = null;
		int dimX=0, dimY=0, dimZ=0, dimQ=0;
		Dag dagX, dagY, dagZ, dagQ, currentDag;
		try{
			// The shape is read from the first element at each nesting level, so every sibling is
			// expected to be as long as the first one. An IndexOutOfBoundsException raised while
			// walking the list is rethrown as a PlotException.
			dagX = listDag;
			dagY = dagX.getChild(0);
			dagZ = dagY.getChild(0);
			dagQ = dagZ.getChild(0);
			dimX = dagX.getLength();
			dimY = dagY.getLength();
			dimZ = dagZ.getLength();
			dimQ = dagQ.getLength();
			if (dimQ != 4)
				throw new PlotException("Last index of the ISOSURFACE array should be size 4.");
			result = new double[dimX][dimY][dimZ][dimQ];
			dagX = dagY = dagZ = dagQ = currentDag = null;
			// The walk restarts from the root and descends level by level, so each getChild call
			// indexes the list one level above it.
			dagX = listDag;
			for(int i = 0; i < dimX; i++){
				dagY = dagX.getChild(i);
				for(int j = 0; j < dimY; j++){
					dagZ = dagY.getChild(j);
					for(int k = 0; k < dimZ; k++){
						dagQ = dagZ.getChild(k);
						for(int l = 0; l < dimQ; l++){
							currentDag = dagQ.getChild(l);
							// Real numeric entries are stored as doubles, and undefined or
							// infinite entries as NaN, so polygons touching them are later dropped
							// through createMidPoint and hasNaN. A complex or non-numeric entry
							// aborts the whole parse.
							if (DagUtil.isNumeric(currentDag)){
								if (DagUtil.isComplex(currentDag))
									throw new PlotException("Complex DAG found in ISOSURFACE list.");
									result[i][j][k][l] = DagUtil.parseDouble(currentDag);
							} else if (DagUtil.isUndefined(currentDag) || DagUtil.isInfinity(currentDag)){
									result[i][j][k][l] = Double.NaN;
							} else {
								throw new PlotException("Non-numeric DAG found in ISOSURFACE list.");
							}
						}
					}
				}
			}
			return result;
		} catch (IndexOutOfBoundsException ex){
			throw new PlotException("Improperly structured list in ISOSURFACE:" + ex.toString());
		}
	}
	
	/**
	 * Indexed by cell case, from 0x00 to 0x7f. Each row is read as pairs of corner numbers naming
	 * cube edges, with -1 separating one polygon from the next; an empty row yields no polygon.
	 */
	private static final byte[][] edgeTable = {
		{}, // 0x00
		{0,1,0,3,0,4}, // 0x01
		{1,5,1,2,1,0}, // 0x02
		{1,5,1,2,0,3,0,4}, // 0x03
		{1,2,6,2,3,2}, // 0x04
		{0,1,0,3,0,4,-1,1,2,6,2,3,2}, // 0x05
		{1,5,2,6,2,3,0,1}, // 0x06
		{2,3,0,3,0,4,1,5,2,6}, // 0x07
		{3,7,3,0,3,2}, // 0x08
		{3,2,3,7,0,4,0,1}, // 0x09
		{3,7,3,0,3,2,-1,1,5,1,2,1,0}, // 0x0a
		{3,2,3,7,0,4,1,5,1,2}, // 0x0b
		{3,7,3,0,1,2,2,6}, // 0x0c 
		{3,7,0,4,0,1,2,1,2,6}, // 0x0d
		{3,7,3,0,0,1,1,5,2,6}, // 0x0e
		{3,7,0,4,1,5,2,6}, // 0x0f
		{4,5,4,7,4,0}, // 0x10
		{4,5,4,7,0,3,0,1}, // 0x11
		{4,5,4,7,4,0,-1,1,5,1,2,1,0}, // 0x12
		{4,5,4,7,3,0,1,2,1,5}, // 0x13
		{4,5,4,7,4,0,-1,1,2,6,2,3,2}, // 0x14
		{1,2,6,2,3,2,-1,4,5,4,7,0,3,0,1}, // 0x15
		{4,5,4,7,4,0,-1,1,5,2,6,2,3,0,1}, // 0x16
		{4,5,4,7,3,0,3,2,2,6,1,5}, // 0x17
		{4,5,4,7,4,0,-1,3,7,3,0,3,2}, // 0x18
		{4,5,4,7,3,7,3,2,0,1}, // 0x19
		{4,5,4,7,4,0,-1,3,7,3,0,3,2,-1,1,5,1,2,1,0}, // 0x1a
		{4,5,4,7,3,7,3,2,2,1,1,5}, // 0x1b
		{4,5,4,7,4,0,-1,3,7,3,0,1,2,2,6}, // 0x1c
		{4,5,4,7,3,7,2,6,2,1,0,1}, // 0x1d
		{4,5,4,7,3,7,2,6,2,6,1,5,-1,0,1,0,3,0,4}, // 0x1e
		{4,5,4,7,3,7,2,6,1,5}, // 0x1f
		{5,6,4,5,1,5}, // 0x20
		{5,6,4,5,1,5,-1,0,1,0,3,0,4}, // 0x21
		{5,6,2,1,0,1,4,5}, // 0x22
		{5,6,1,2,3,0,0,4,4,5}, // 0x23
		{5,6,4,5,1,5,-1,1,2,6,2,3,2}, // 0x24
		{5,6,4,5,1,5,-1,0,1,0,3,0,4,-1,1,2,6,2,3,2}, // 0x25
		{5,6,2,6,3,2,0,1,4,5}, // 0x26
		{5,6,6,2,3,2,3,0,0,4,4,5}, // 0x27
		{5,6,4,5,1,5,-1,3,7,3,0,3,2}, // 0x28
		{5,6,4,5,1,5,-1,3,2,3,7,0,4,0,1}, // 0x29
		{5,6,2,1,0,1,4,5,-1,3,7,3,0,3,2}, // 0x2a
		{5,6,1,2,3,2,7,3,0,4,4,5}, // 0x2b
		{5,6,4,5,1,5,-1,3,7,3,0,1,2,2,6}, // 0x2c
		{5,6,4,5,1,5,-1,3,7,0,4,0,1,2,1,2,6}, // 0x2d
		{5,6,2,6,3,7,3,0,0,1,4,5}, // 0x2e
		{5,6,2,6,3,7,0,4,4,5}, // 0x2f
		{5,6,4,7,4,0,1,5}, // 0x30
		{5,6,4,7,3,0,0,1,1,5}, // 0x31
		{5,6,4,7,0,4,0,1,2,1}, // 0x32
		{5,6,4,7,3,0,1,2}, // 0x33
		{5,6,4,7,4,0,1,5,-1,1,2,6,2,3,2}, // 0x34
		{5,6,4,7,3,0,0,1,1,5,-1,1,2,6,2,3,2}, // 0x35
		{5,6,7,4,4,0,0,1,3,2,2,6,5,6}, // 0x36
		{5,6,4,7,0,3,3,2,2,6}, // 0x37
		{5,6,4,7,4,0,1,5,-1,3,7,3,0,3,2}, // 0x38
		{5,6,4,7,3,7,3,2,0,1,1,5}, // 0x39
		{5,6,4,7,0,4,0,1,2,1,-1,3,7,3,0,3,2}, // 0x3a
		{5,6,4,7,3,7,3,2,2,1}, // 0x3b
		{5,6,4,7,4,0,1,5,-1,3,7,3,0,1,2,2,6}, // 0x3c
		{5,6,4,7,3,7,2,6,2,1,1,0,5,1}, // 0x3d
		{5,6,4,7,3,7,2,6,-1,0,1,0,3,0,4}, // 0x3e
		{5,6,4,7,3,7,2,6}, // 0x3f
		{6,7,2,6,6,5}, // 0x40
		{6,7,2,6,6,5,-1,0,1,0,3,0,4}, // 0x41
		{6,7,2,6,6,5,-1,1,5,1,2,1,0}, // 0x42
		{6,7,2,6,6,5,-1,1,5,1,2,0,3,0,4}, // 0x43
		{6,7,2,3,2,1,6,5}, // 0x44
		{6,7,2,3,2,1,6,5,-1,0,1,0,3,0,4}, // 0x45
		{6,7,2,3,0,1,5,1,6,5}, // 0x46
		{6,7,2,3,3,0,4,0,5,1,5,6}, // 0x47
		{6,7,2,6,6,5,-1,3,7,3,0,3,2}, // 0x48
		{6,7,2,6,6,5,-1,3,2,3,7,0,4,0,1}, // 0x49
		{6,7,2,6,6,5,-1,3,7,3,0,3,2,-1,1,5,1,2,1,0}, // 0x4a
		{6,7,2,6,6,5,-1,3,2,3,7,0,4,1,5,1,2}, // 0x4b
		{6,7,3,7,0,3,2,1,6,5}, // 0x4c
		{6,7,3,7,4,0,1,0,2,1,6,5}, // 0x4d
		{6,7,3,7,3,0,1,0,1,5,6,5}, // 0x4e
		{6,7,3,7,4,0,5,1,6,5}, // 0x4f
		{6,7,2,6,6,5,-1,4,5,4,7,4,0}, // 0x50
		{6,7,2,6,6,5,-1,4,5,4,7,0,3,0,1}, // 0x51
		{6,7,2,6,6,5,-1,4,5,4,7,4,0,-1,5,1,1,2,0,1}, // 0x52
		{6,7,2,6,6,5,-1,4,5,4,7,3,0,1,2,1,5}, // 0x53
		{6,7,2,3,2,1,6,5,-1,4,5,4,7,4,0}, // 0x54
		{6,7,2,3,2,1,6,5,-1,4,5,4,7,0,3,0,1}, // 0x55
		{6,7,4,7,4,0,1,0,3,2,-1,5,6,4,5,1,5}, // 0x56
		{6,7,7,4,3,0,3,2,-1,5,6,4,5,1,5}, // 0x57
		{6,7,2,6,6,5,-1,4,5,4,7,4,0,-1,3,7,3,0,3,2}, // 0x58
		{6,7,2,6,6,5,-1,4,5,4,7,3,7,3,2,0,1}, // 0x59
		{6,7,2,6,6,5,-1,4,5,4,7,4,0,-1,3,7,3,0,3,2,-1,1,5,1,2,1,0}, // 0x5a
		{6,7,2,6,6,5,-1,4,5,4,7,3,7,3,2,2,1,1,5}, // 0x5b
		{6,7,3,7,0,3,2,1,6,5,-1,4,5,4,7,4,0}, // 0x5c
		{6,7,7,3,7,4,-1,6,5,5,4,1,0,2,1}, // 0x5d
		{6,7,3,7,3,0,1,0,1,5,6,5,-1,4,5,4,7,4,0}, // 0x5e
		{6,7,4,7,3,7,-1,5,6,4,5,1,5}, // 0x5f
		{6,7,5,4,1,5,2,6}, // 0x60
		{6,7,5,4,1,5,2,6,-1,0,1,0,3,0,4}, // 0x61
		{6,7,4,5,0,1,1,2,2,6}, // 0x62
		{6,7,4,5,4,0,0,3,2,1,6,2}, // 0x63
		{6,7,2,3,2,1,5,1,4,5}, // 0x64
		{6,7,2,3,2,1,5,1,4,5,-1,0,1,0,3,0,4}, // 0x65
		{6,7,2,3,1,0,4,5}, // 0x66
		{6,7,2,3,3,0,4,0,5,4}, // 0x67
		{6,7,5,4,1,5,2,6,-1,3,7,3,0,3,2}, // 0x68
		{6,7,5,4,1,5,2,6,-1,3,2,3,7,0,4,0,1}, // 0x69
		{6,7,4,5,0,1,1,2,2,6,-1,3,7,3,0,3,2}, // 0x6a
		{6,7,4,5,4,0,3,7,-1,1,2,6,2,3,2}, // 0x6b
		{6,7,4,5,5,1,2,1,3,0,3,7}, // 0x6c
		{6,7,5,4,4,0,7,3,-1,1,5,1,2,1,0}, // 0x6d
		{6,7,3,7,3,0,1,0,4,5}, // 0x6e
		{6,7,3,7,0,4,4,5}, // 0x6f
		{6,7,7,4,4,0,1,5,6,2}, // 0x70
		{6,7,7,4,3,0,1,0,1,5,6,2}, // 0x71
		{6,7,7,4,4,0,1,0,2,1,2,6}, // 0x72
		{6,7,4,7,3,0,2,1,2,6}, // 0x73
		{6,7,7,4,4,0,1,5,2,1,3,2}, // 0x74
		{6,7,4,7,3,0,3,2,-1,1,5,1,2,1,0}, // 0x75
		{6,7,7,4,4,0,0,1,3,2}, // 0x76
		{6,7,4,7,3,0,3,2}, // 0x77
		{6,7,7,4,4,0,1,5,6,2,-1,3,7,3,0,3,2}, // 0x78
		{6,7,7,4,3,7,-1,1,5,2,6,2,3,0,1}, // 0x79
		{6,7,7,4,4,0,1,0,2,1,2,6,-1,3,7,3,0,3,2}, // 0x7a
		{6,7,4,7,3,7,-1,1,2,6,2,3,2}, // 0x7b
		{6,7,4,7,3,7,-1,1,5,1,2,0,3,0,4}, // 0x7c
		{6,7,4,7,3,7,-1,1,5,1,2,1,0}, // 0x7d
		{6,7,4,7,3,7,-1,0,1,0,3,0,4}, // 0x7e
		{6,7,4,7,3,7} // 0x7f
	};

	/**
	 * Bit i of the case is set when corner i has a value above zero. The loop runs from corner 7
	 * downward and shifts left on each step, so corner 7 ends up in the high bit: only v[0]
	 * positive gives 0x01, and only v[7] positive gives 0x80.
	 */
	private void createIsoPolygon(double[][] v, List polygons) {
		assert v != null && v.length == 8 && v[0].length == 4 :
			"PlotIsosurfaceBuilder.createIsoPolygon must have size[8][4] for its first argument";
		int polyIndex = 0;
		for (int i = v.length - 1; i >= 0; i--) {
			polyIndex = polyIndex << 1;
			if (v[i][3] > 0) {
				polyIndex++;
			}
		}
		// Flipping every bit keeps the same set of edges whose ends differ in sign, so the table
		// only needs cases below 0x80. For example, 0x80 becomes 0x7F, and 0xFF (all corners
		// positive) becomes 0, which, like a cell with all values at or below zero, yields no
		// polygon.
		if ((polyIndex & 0x80) != 0) { // use the complementary case when the high bit is set
			polyIndex = polyIndex ^ 0xFF;
		}
		if (polyIndex != 0) {
			byte[] poly = edgeTable[polyIndex];
			// Empty rows are skipped here, so no Poly3D is created for them.
			if (poly != null && poly.length > 1) {
				Poly3D newPoly = null;
				// vec3D is reused for every point because addPoint copies its three values into
				// the polygon's own arrays.
				double[] vec3D = new double[3];
				for(int i = 0; i < poly.length; i++){
					if(poly[i] >= 0){
						// there is a point on the current edge, so build up a polygon.
						if(newPoly == null)
							newPoly = new Poly3D();
						// Both corner numbers of the edge must name one of the eight corners in v.
						assert(poly[i] < v.length && poly[i+1] < v.length && poly[i+1] >= 0):
							"Vertex number out of range";
						createMidPoint(v[poly[i]], v[poly[i+1]], vec3D);
						newPoly.addPoint(vec3D[0],vec3D[1],vec3D[2]);
						i++; // skip the second vertex of the edge
						// After a pair is consumed, a single leftover entry could not form another
						// edge, and this assertion rules that out.
						assert poly.length - (i + 1) != 1;
					} else {
						// a separator ends the current polygon, so add it to the list.
						if (!newPoly.hasNaN()) // skip polygons with NaN coordinates
							polygons.add(newPoly);
						newPoly = null;
						assert poly.length - (i + 1) != 1;
					}
				}
				// The last polygon in a row has no trailing separator, so it is added here under
				// the same NaN rule.
				if (newPoly != null){
					if (!newPoly.hasNaN()) // skip polygons with NaN coordinates
						polygons.add(newPoly);
					newPoly = null;
				}
			}
		}
	}

	/**
	 * Interpolates linearly toward weight_target, which is zero: ratio = (0 - s) / (e - s), where
	 * s and e are the two end values. Start value -1 and end value 3 give a ratio of 0.25, so the
	 * point lies a quarter of the way from start to end.
	 */
	private double[] createMidPoint(double[] startPoint, double[] endPoint, double[] outputVector){
		assert startPoint.length >= 4 && endPoint.length >= 4 :
			 "PlotIsosurfaceBuilder.createModPoint must have arrays of length 4.";
		final double weight_target = 0.;
		// A supplied vector of length three or more is filled in place; otherwise a new one is
		// allocated and returned.
		if(outputVector == null || outputVector.length < 3)
			outputVector = new double[3];
		// A NaN or infinite value at either end makes the whole point NaN instead of
		// interpolating, which later lets hasNaN drop the polygon.
		if (Double.isNaN(startPoint[3]) || Double.isInfinite(startPoint[3]) ||
		    Double.isNaN(endPoint[3]) || Double.isInfinite(endPoint[3])){
				outputVector[2] = Double.NaN;
				outputVector[1] = Double.NaN;
				outputVector[0] = Double.NaN;
		} else {
			double ratio = (weight_target - startPoint[3]) / (endPoint[3] - startPoint[3]);
			// The ratio leaves the range 0..1 when both end values are nonzero with the same sign:
			// s = 1 and e = 2 give -1, for example. That case raises IllegalArgumentException and
			// aborts the build.
			if(ratio > 1 || ratio < 0)
				throw new IllegalArgumentException("weight out of range");
			for(int i = 0; i < 3; i++){
				outputVector[i] = ratio*endPoint[i] + (1. - ratio) * startPoint[i];
			}
		}
		return outputVector;
	}

	/**
	 * Holds a fixed-capacity polygon of up to MAX_POINTS vertices in three parallel coordinate
	 * arrays. nPoints counts the valid prefix, and the getters never read the slots beyond it.
	 */
	public static class Poly3D {
		private static final int MAX_POINTS=8;
		double[] xcoords = new double[MAX_POINTS];
		double[] ycoords = new double[MAX_POINTS];
		double[] zcoords = new double[MAX_POINTS];
		int nPoints = 0;

		public void addPoint(double x, double y, double z) {
			// A ninth point throws IndexOutOfBoundsException instead of growing the arrays.
			if(nPoints < MAX_POINTS){
				xcoords[nPoints] = x;
				ycoords[nPoints] = y;
				zcoords[nPoints] = z;
				nPoints++;
			} else {
				// attempted to add more vertices than there can be in a 3D Cube
				throw new IndexOutOfBoundsException("Attempted to exceed number of vertices in a Poly3D");
			}
		}

		public double[] getVertex(int index, double[] v){
			if (v == null || v.length < 3)
				v = new double[3];
			// Only indices below nPoints are valid, even though the arrays have room for
			// MAX_POINTS.
			if(index < 0 || index >= nPoints)
				throw new IndexOutOfBoundsException("Index " + Integer.toString(index) +
								" is not in the range 0 to " + Integer.toString(xcoords.length));
			v[0] = xcoords[index];
			v[1] = ycoords[index];
			v[2] = zcoords[index];
			return v;
		}

		public int getNVertices(){
			return nPoints;
		}

		public double[] getXCoords(double[] x){
			// A null or too-short array is replaced by one of exactly nPoints. A longer array has
			// its first nPoints slots filled and the rest left unchanged.
			if(x==null || x.length < nPoints){
				x = new double[nPoints];
			}
			System.arraycopy(xcoords,0,x,0,nPoints);

			return x;
		}

		public double[] getYCoords(double[] y){
			if(y==null || y.length < nPoints){
				y = new double[nPoints];
			}
			System.arraycopy(ycoords,0,y,0,nPoints);
			return y;
		}

		public double[] getZCoords(double[] z){
			if(z==null || z.length < nPoints){
				z = new double[nPoints];
			}
			System.arraycopy(zcoords,0,z,0,nPoints);

			return z;
		}

		/**
		 * createIsoPolygon uses this to drop any polygon with a NaN coordinate; such coordinates
		 * come from undefined, infinite or NaN sample values.
		 */
		public boolean hasNaN(){
			for(int i = 0; i < nPoints; i++){
				if(Double.isNaN(xcoords[i]) || Double.isNaN(ycoords[i]) || Double.isNaN(zcoords[i]))
					return true;
			}
			return false;
		}
	}
}
